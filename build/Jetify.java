// Build helper (run by prepare.sh): rewrites an old support-library AAR to AndroidX in place, since
// material-dialogs 0.9.6.0 is built on support libraries that aren't served.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

public class Jetify {
    public static void main(String[] args) throws Exception {
        // The AAR path is the only argument; without it this throws before anything is written.
        File in = new File(args[0]);
        File out = new File(args[0] + ".jetified");
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        processor.transform2(Collections.singleton(new FileMapping(in, out)), true, false);
        // The input is replaced only after the transform returns, so a failing transform leaves
        // the original AAR untouched and at most a leftover .jetified file beside it.
        Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
