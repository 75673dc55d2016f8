#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AARs onto the class path, converts
# material-dialogs to AndroidX, makes R and the resource package with Debian's aapt, writes the
# config Robolectric reads, and the TLS and hosts files that point the site's name at this machine.
# $1: class path of the jetifier (the antrun plugin's dependencies).
set -euo pipefail
t=target
aars=$t/aar
stamp=$(md5sum build/prepare.sh pom.xml)
if [ "$(cat $aars/.unpacked 2>/dev/null)" != "$stamp" ]; then
    for f in $aars/*.aar; do
        d=${f%.aar}
        rm -rf "$d" && unzip -q -o "$f" -d "$d"
        refs=$(unzip -p "$d/classes.jar" | grep -aoE 'android/support/|androidx/' | sort -u | tr -d '\n')
        if [ "$refs" = android/support/ ]; then
            java -cp "$1" build/Jetify.java "$f"
            rm -rf "$d" && unzip -q -o "$f" -d "$d"
        fi
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d $t/classes
        done
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
                -e 's/\(<attr [^>]*name="android:[^"]*"[^>]*\) format="[^"]*"/\1/g; s/\(<attr\) format="[^"]*"\([^>]*name="android:\)/\1\2/g' {} +
            find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        fi
    done
    echo "$stamp" > $aars/.unpacked
fi
res=() pkgs=()
for d in $aars/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != androidx.lifecycle.runtime ] && pkgs+=("$p")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alrara.school.diary
PROPS
tls=$t/tls
if [ ! -f $tls/trust.p12 ]; then
    mkdir -p $tls
    keytool -genkeypair -alias edu -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=edu.tatar.ru" \
        -ext SAN=dns:edu.tatar.ru -keystore $tls/edu.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias edu -keystore $tls/edu.p12 -storepass changeit -file $tls/edu.cer
    keytool -importcert -noprompt -alias edu -file $tls/edu.cer -keystore $tls/trust.p12 -storetype PKCS12 -storepass changeit
fi
echo "127.0.0.1 edu.tatar.ru localhost $(hostname)" > $tls/hosts
