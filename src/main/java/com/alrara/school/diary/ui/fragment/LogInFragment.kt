/*
 * Provides the sign-in screen and moves credentials left by earlier app versions into the current
 * user storage. On creation, findOldUsers gathers logins from the "data_pref" preferences,
 * diary_3.dat and diary_4.dat. If any are found, tryToAuthWithOldUsers logs each one in on a
 * worker thread and turns successes into User objects in diaryStorage. Manual sign-in goes through
 * field validation and then performLogIn, which logs in, saves the new user and asks MainActivity
 * to show the diary. Network work runs on background threads and view work is posted back with
 * runOnUiThread, while one tracked progress dialog is shown and closed around each operation.
 */
package com.alrara.school.diary.ui.fragment

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.edit
import androidx.core.content.getSystemService
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.alrara.school.diary.MainActivity
import com.alrara.school.diary.R
import com.alrara.school.diary.canLoadDiaryXml
import com.alrara.school.diary.data.Diary
import com.alrara.school.diary.data.Term
import com.alrara.school.diary.data.Year
import com.alrara.school.diary.diaryStorage
import com.alrara.school.diary.globalContext
import com.alrara.school.diary.loadAndParseTermsInDefaultTermPage
import com.alrara.school.diary.logIn
import com.alrara.school.diary.prefs
import com.alrara.school.diary.ui.adapter.LogInOldUsersAdapter
import com.alrara.school.diary.user.User
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.io.BufferedReader
import java.io.FileInputStream
import kotlin.concurrent.thread

/**
 * A login screen that offers login via username/password.
 */
class LogInFragment
    : Fragment(), TextView.OnEditorActionListener {

    // The single progress dialog this fragment tracks: loadingDialog replaces the reference and
    // closeLoadingDialog cancels it and sets it back to null.
    private var loadingDialog: MaterialDialog? = null

    // Marks where a legacy credential came from: SharedPrefs for the login and password keys in
    // "data_pref", Diary_3 for diary_3.dat and Diary_4 for diary_4.dat.
    enum class OldUserVersion {
        SharedPrefs,
        Diary_3,
        Diary_4
    }

    // transfered is switched to true by tryToAuthWithOldUsers once login and term loading succeed,
    // and the failure counts are taken from it. name is filled only for Diary_4 entries; the other
    // sources leave it empty.
    class OldUser(val username: String, val password: String, val name: String = "", val version: OldUserVersion, var transfered: Boolean = false)

    // Stays null when no legacy users were found, so the transfer thread's notifyDataSetChanged
    // call does nothing then.
    var oldUsersAdapter: LogInOldUsersAdapter? = null

    // Assigned first thing in onCreateView, because hideOldUsersStuff and the transfer result
    // callbacks look up views through it.
    lateinit var root: View

    // Keeps the transfer-all button from starting a second run while one is already in progress.
    var isTransferHappening = false

    // Returns false when the service is unavailable, when there is no active network, or when that
    // network is not connected. The fragment must be attached, because context is dereferenced
    // with !!.
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = context!!.getSystemService<ConnectivityManager>()
        val networkInfo = connectivityManager?.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    // Hides the list, the transfer-all button and the title of the legacy-user section together.
    fun hideOldUsersStuff() {
        root.findViewById<RecyclerView>(R.id.oldUsersRecyclerView).visibility = View.GONE
        root.findViewById<MaterialButton>(R.id.transferAllButton).visibility = View.GONE
        root.findViewById<MaterialTextView>(R.id.oldUsersTitle).visibility = View.GONE
    }

    // root is set before initializeView and findOldUsers, since the empty case calls
    // hideOldUsersStuff, which reads it.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.log_in, container, false)
        root = v
        initializeView(v)
        val data = findOldUsers()
        if (data.isEmpty()) {
            // The flag records that no legacy users are left to migrate. The same key is written
            // after a complete transfer.
            prefs.edit { putBoolean("no_old_users_v_5", true) }
            hideOldUsersStuff()
        } else {
            oldUsersAdapter = LogInOldUsersAdapter(data, context!!)
            v.findViewById<RecyclerView>(R.id.oldUsersRecyclerView).adapter = oldUsersAdapter
            v.findViewById<RecyclerView>(R.id.oldUsersRecyclerView).layoutManager = LinearLayoutManager(context!!)
            v.findViewById<MaterialButton>(R.id.transferAllButton).setOnClickListener {
                if (!isTransferHappening) {
                    loadingDialog("Перенос на новую версию...")
                    tryToAuthWithOldUsers(data)
                }
            }
            // With no current users there is nothing to fall back on, so the transfer starts at
            // once. Otherwise it waits for the button.
            if (diaryStorage.users.size == 0) {
                loadingDialog("Перенос на новую версию...")
                tryToAuthWithOldUsers(data)
            }
        }
        return v
    }

    // Checks the network first and stops with an error dialog when it is missing. Otherwise each
    // legacy user is logged in on a worker thread. Users that succeed are collected in listUsers
    // and only reach diaryStorage after the run completes, either at once when every user
    // succeeded or later through the goToTheDiary button.
    fun tryToAuthWithOldUsers(oldUsers: List<OldUser>) {
        isTransferHappening = true
        if (!isNetworkAvailable()) {
            activity?.runOnUiThread {
                closeLoadingDialog()
                MaterialDialog.Builder(activity!!)
                    .content(HtmlCompat.fromHtml("Для переноса пользователей на новую версию приложения требуется подключение к интернету. Убедитесь, что соединение присутствует", HtmlCompat.FROM_HTML_MODE_COMPACT))
                    .title("Ошибка")
                    .positiveText("OK")
                    .build()
                    .show()
            }
            isTransferHappening = false
            return
        }
        // Login and term loading are network calls, so they run off the main thread, and every
        // view update below goes through runOnUiThread.
        thread {
            val listUsers = mutableListOf<User>()
            oldUsers.forEach {
                val logInResult = logIn(it.username, it.password)
                // A user counts as moved only if login succeeds, the diary XML is reachable and
                // the terms parse. Any other outcome leaves transfered false and counts as a
                // failure.
                if (logInResult.success && canLoadDiaryXml(logInResult.cookies)) {
                    val termsResult = loadAndParseTermsInDefaultTermPage(logInResult.cookies)
                    if (termsResult.success) {
                        val terms = mutableListOf<Term>()
                        // Each term is created with only its identifier set and the other fields
                        // empty or zero.
                        termsResult.termIdents!!.forEach { terms.add(Term(it, mutableListOf(), "", "", 0L)) }
                        val year = Year(termsResult.defaultTermIdent, terms)
                        listUsers.add(User(logInResult.name, it.username, it.password, logInResult.cookies, true, Diary(mutableListOf()), year))
                        it.transfered = true
                    }
                }
            }

            activity?.runOnUiThread {
                closeLoadingDialog()
            }

            // For example, with three legacy users of whom two log in, transfered is 2 and
            // notTransfered is 1, so the partial-success branch runs.
            val transfered = oldUsers.count { it.transfered }
            val notTransfered = oldUsers.count { !it.transfered }

            activity?.runOnUiThread {
                oldUsersAdapter?.notifyDataSetChanged()
            }

            // Every user was moved. The legacy stores are removed so findOldUsers finds nothing
            // next time, then the new users are added and saved.
            if (notTransfered == 0) {
                activity?.runOnUiThread {
                    // deleteSharedPreferences exists only from API 24 (N). Older devices just drop
                    // the two keys that findOldUsers reads.
                    if (SDK_INT >= Build.VERSION_CODES.N) {
                        context!!.deleteSharedPreferences("data_pref")
                    } else {
                        context!!.getSharedPreferences("data_pref", Context.MODE_PRIVATE).edit { remove("login").remove("password") }
                    }
                    activity!!.getFileStreamPath("diary_3.dat").delete()
                    activity!!.getFileStreamPath("diary_4.dat").delete()
                    prefs.edit { putBoolean("no_old_users_v_5", true) }

                    diaryStorage.users.addAll(listUsers)
                    diaryStorage.save()
                }
            } else {

                // Partial or total failure. Legacy data is kept so a later attempt can retry it.
                activity?.runOnUiThread {
                    // The button appears only when at least one profile moved. Tapping it accepts
                    // the partial result and performs the same cleanup and save as the
                    // full-success branch.
                    if (transfered > 0) {
                        root.findViewById<MaterialButton>(R.id.goToTheDiary).visibility = View.VISIBLE
                        root.findViewById<MaterialButton>(R.id.goToTheDiary).setOnClickListener {
                            if (SDK_INT >= Build.VERSION_CODES.N) {
                                context!!.deleteSharedPreferences("data_pref")
                            } else {
                                context!!.getSharedPreferences("data_pref", Context.MODE_PRIVATE).edit { remove("login").remove("password") }
                            }
                            activity!!.getFileStreamPath("diary_3.dat").delete()
                            activity!!.getFileStreamPath("diary_4.dat").delete()
                            prefs.edit { putBoolean("no_old_users_v_5", true) }

                            diaryStorage.users.addAll(listUsers)
                            // Cleared once moved, so another tap adds no profile twice.
                            listUsers.clear()
                            diaryStorage.save()
                        }
                    }

                    // The message depends on whether any profile was moved. The positive button
                    // opens a mail chooser so the user can report the failure.
                    MaterialDialog.Builder(activity!!)
                    .content(if (transfered > 0) "$transfered профилей успешно перенесено на новую версию, но $notTransfered профилей не удалось перенести." +
                            "Вы можете проигноривать профили с ошибкой авторизации и перейти к дневнику, либо же попробовать еще раз. Если же ошибка не уходит то напишите мне" else "Не удалось перенести ни один из профилей. Убедитесь что, " +
                            "поключению к интернету действительно работает и попробуйте ещё раз. Если проблема не уходит то напишите мне")
                    .title("Ошибка")
                    .positiveText("НАПИСАТЬ")
                        .onPositive { dialog, which ->
                            val emailIntent = Intent(
                                Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", "support@mail.example", null
                                )
                            )
                            // The subject carries the failed and total counts, for example "1/3"
                            // when one of three profiles failed.
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Не удается перенести $notTransfered/${oldUsers.size} профилей на новую версию.")
                            startActivity(
                                Intent.createChooser(
                                    emailIntent,
                                    "Сообщить разработчику"
                                )
                            )
                        }
                    .build()
                    .show()
                }
            }

            // Cleared at the end of the worker thread, after the result dialogs have been posted,
            // so the button can start a new attempt.
            isTransferHappening = false
        }
    }

    // Duplicates are found by username alone and the first entry wins, so a preferences login
    // takes priority over the same login in diary_3.dat or diary_4.dat.
    fun addOldUserIfNotExist(oldUsers: MutableList<OldUser>, oldUser: OldUser) {
        if (!oldUsers.any { it.username == oldUser.username }) oldUsers.add(oldUser)
    }

    // Reads the sources in a fixed order, preferences first, then diary_3.dat, then diary_4.dat,
    // and that order sets the priority for duplicate usernames.
    fun findOldUsers(): List<OldUser> {
        val list = mutableListOf<OldUser>()

        val sharedPreferences = context!!.getSharedPreferences("data_pref", Context.MODE_PRIVATE)

        val lastLogin = sharedPreferences.getString("login", "")
        val lastPassword = sharedPreferences.getString("password", "")
        // getString can still return null despite the "" default, and blank values count as having
        // no saved login.
        if (lastLogin != null && lastPassword != null && !lastLogin.isBlank() && !lastPassword.isBlank()) {
            addOldUserIfNotExist(list, OldUser(lastLogin, lastPassword, version = OldUserVersion.SharedPrefs))
        }

        var input: FileInputStream?
        // 3 версия
        try {
            // openFileInput throws when the file is missing, so the catch turns an absent file
            // into a skipped source.
            input = globalContext.openFileInput("diary_3.dat")
        } catch (e: Exception) {
            input = null
        }
        if (input != null) {
            // The whole file is read as text and searched for key strings rather than parsed as a
            // structure.
            val content = input.bufferedReader().use { it.readText() }

            // Each pass looks for the next password key from startIndex, takes the text up to the
            // following quote, requires the username key right after it, and takes the username up
            // to its closing quote. For example, "password":"p1","username":"u1" yields password
            // p1 and login u1. Any mismatch ends the scan and keeps the pairs found so far.
            var startIndex = 0
            while (true) {
                val passwordKey = "\"password\":\""
                val usernameKey = "\",\"username\":\""
                var passwordStart = content.indexOf(passwordKey, startIndex)
                if (passwordStart == -1) break
                passwordStart += passwordKey.length
                val passwordEnd = content.indexOf('"', passwordStart)
                if (passwordEnd == -1) break
                val password = content.substring(passwordStart, passwordEnd)
                // сразу за паролем должен идти логин
                if (!content.substring(passwordEnd).startsWith(usernameKey)) break
                val usernameStart = passwordEnd + usernameKey.length
                // startIndex now points at the username's closing quote, so the next search starts
                // after this pair.
                startIndex = content.indexOf('"', usernameStart)
                if (startIndex == -1) break
                val login = content.substring(usernameStart, startIndex)
                addOldUserIfNotExist(list, OldUser(login, password, version = OldUserVersion.Diary_3))
            }
        }

        // 4 версия
        try {
            input = globalContext.openFileInput("diary_4.dat")
        } catch (e: Exception) {
            input = null
        }
        if (input != null) {
            // Lines are read one by one, and a line ending in $User marks the start of a user
            // record.
            val bufferedReader = input.bufferedReader()
            while (true) {
                // At the end of the stream the reader is closed and the list is returned straight
                // from here.
                val line = bufferedReader.readLine() ?: return list.also { bufferedReader.close() }
                if (line.endsWith("\$User")) {
                    // после строки с типом идут имя, логин и пароль
                    val name = readItem(bufferedReader)
                    val username = readItem(bufferedReader)
                    val password = readItem(bufferedReader)
                    addOldUserIfNotExist(list, OldUser(username, password, name, OldUserVersion.Diary_4))
                }
            }
        }

        // Reached only when diary_4.dat could not be opened.
        return list
    }

    // вычитываем длину и данные
    private fun readItem(reader: BufferedReader): String {
        // первый символ хранит длину значения, затем читается само значение этой длины
        val length = reader.read()
        // The buffer has exactly the decoded length, so a length character of 5 followed by Alice
        // gives "Alice".
        val buffer = CharArray(length)
        // After this read the reader sits right after the value, so the next readItem call starts
        // at the next length character.
        reader.read(buffer, 0, length)
        return String(buffer)
    }

    fun setLogInButtonEnabled(enabled: Boolean) {
        // Does nothing once the fragment's view is gone.
        view?.let { it.findViewById<MaterialButton>(R.id.logInButton).isEnabled = enabled }
    }

    // Sets up the password visibility toggle, the keyboard action handling and the blank-field
    // watchers. The login button acts only when both field errors are empty.
    private fun initializeView(v: View) {

        // Set up the login form.
        v.findViewById<TextInputLayout>(R.id.passwordFieldLayout).setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE)

        v.findViewById<TextInputEditText>(R.id.usernameField).setOnEditorActionListener(this)
        v.findViewById<TextInputEditText>(R.id.passwordField).setOnEditorActionListener(this)

        v.findViewById<TextInputEditText>(R.id.usernameField).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable) {
                // An empty error string means the field is valid. The login button click handler
                // tests for exactly that with isNullOrEmpty.
                v.findViewById<TextInputLayout>(R.id.usernameFieldLayout).error = if (text.isBlank()) getString(R.string.empty_field_warning) else ""
            }
        })
        v.findViewById<TextInputEditText>(R.id.passwordField).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable) {
                v.findViewById<TextInputLayout>(R.id.passwordFieldLayout).error = if (text.isBlank()) getString(R.string.empty_field_warning) else ""
            }
        })
        // The errors start empty, so the button check passes until a watcher or onEditorAction
        // sets a warning.
        v.findViewById<TextInputLayout>(R.id.usernameFieldLayout).error = ""
        v.findViewById<TextInputLayout>(R.id.passwordFieldLayout).error = ""
        v.findViewById<MaterialButton>(R.id.logInButton).setOnClickListener {
            if (v.findViewById<TextInputLayout>(R.id.usernameFieldLayout).error.isNullOrEmpty() && v.findViewById<TextInputLayout>(R.id.passwordFieldLayout).error.isNullOrEmpty()) {
                performLogIn()
            }
        }
    }

    // The five listed IME actions are handled the same way. In the username field they move focus
    // to the password, and in the password field they start login, unless the field is blank, in
    // which case the warning is shown instead.
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_NEXT ||
            actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_ACTION_SEND ||
            actionId == EditorInfo.IME_ACTION_GO ||
            actionId == EditorInfo.IME_ACTION_SEARCH) {
            val view = view
            if (view != null) {
                if (v.id == R.id.usernameField) {
                    if (v.text.isBlank()) view.findViewById<TextInputLayout>(R.id.usernameFieldLayout).error = getString(R.string.empty_field_warning)
                    else view.findViewById<TextInputEditText>(R.id.passwordField).requestFocus()
                } else if (v.id == R.id.passwordField) {
                    if (v.text.isBlank()) view.findViewById<TextInputLayout>(R.id.passwordFieldLayout).error = getString(R.string.empty_field_warning)
                    else performLogIn()
                }
            }
        }
        // Returning true for every action means the keyboard's default handling never runs for
        // these fields.
        return true
    }

    // A username already in diaryStorage is rejected before any network call. Otherwise the login
    // runs on a worker thread, and the loading dialog is closed at the end of every branch.
    fun performLogIn() {
        val view = view ?: return
        val username = view.findViewById<TextInputEditText>(R.id.usernameField).text.toString()
        val password = view.findViewById<TextInputEditText>(R.id.passwordField).text.toString()
        for (user in diaryStorage.users) {
            if (user.username == username) {
                activity?.let {
                    MaterialDialog.Builder(it)
                        .title("Ошибка")
                        .content("Пользователь с логином $username уже существует")
                        .icon(ResourcesCompat.getDrawable(resources, R.drawable.ic_error_black, it.theme)!!)
                        .positiveText("OK")
                        .build()
                        .show()
                }
                return
            }
        }

        val text = getString(R.string.log_in_in_process)
        loadingDialog(text)

        thread {
            val logInResult = logIn(username, password)
            if (logInResult.success) {
                if (canLoadDiaryXml(logInResult.cookies)) {
                    val termsResult = loadAndParseTermsInDefaultTermPage(logInResult.cookies)
                    val terms = mutableListOf<Term>()
                    // termIdents may be null here. The ?. then leaves the term list empty, and
                    // termsResult.success is not checked on this path.
                    termsResult.termIdents?.forEach { terms.add(Term(it, mutableListOf(), "", "", 0L)) }
                    val year = Year(termsResult.defaultTermIdent, terms)
                    // Unlike transferred users, a manually added user is also given the current
                    // time.
                    val user = User(logInResult.name, username, password, logInResult.cookies, true, Diary(mutableListOf()), year, System.currentTimeMillis())
                    diaryStorage.users.add(user)
                    diaryStorage.save()
                    // Because of as?, nothing is shown when the host activity is not MainActivity.
                    activity?.runOnUiThread { (activity as? MainActivity)?.showDiary(user) }
                } else {
                    activity?.runOnUiThread {
                        activity?.let {
                            MaterialDialog.Builder(it)
                                .content("Ваша учетная запись была найдена, но не удалось найти ваш дневник.\nУбедитесь что " +
                                        "вы заходите в учетную запись ученика, а не родителя.\nЕсли же вы уверены, что это ученик, то попробуйте снова, если же ошибка не исчезает, " +
                                        "сообщите школе, что у вас нерабочий профиль электронного дневника\"")
                                .title(getString(R.string.error))
                                .iconRes(R.drawable.ic_error_black)
                                .build()
                                .show()
                        }
                    }
                }
            } else {
                activity?.runOnUiThread {
                    // incorrectCredentails separates a wrong login or password from other failures
                    // such as a missing connection.
                    errorDialog(getString(R.string.error), if (logInResult.incorrectCredentails) "Неверный логин и/или пароль" else "Неизвестная ошибка, возможно подключение к интернету отсутствует")
                }
            }
            // Posted after every branch, so the progress dialog is closed on success and on
            // failure.
            activity?.runOnUiThread {
                closeLoadingDialog()
            }
        }
    }

    // Does nothing when the fragment has no view.
    fun snackbar(text: String, duration: Int) {
        val view = view
        if (view != null) {
            Snackbar.make(view, text, duration).show()
        }
    }

    // Same as the plain snackbar, with an action button that runs onClick.
    fun snackbar(text: String, duration: Int, buttonText: String, onClick: () -> Unit) {
        val view = view
        if (view != null) {
            Snackbar.make(view, text, duration).setAction(buttonText) { onClick.invoke() }.show()
        }
    }

    // Error dialog with the error icon and a single OK button. Nothing is shown when the fragment
    // is detached.
    fun errorDialog(title: String, text: String) {
        activity?.let {
            MaterialDialog.Builder(it)
                .content(text)
                .title(title)
                .icon(ResourcesCompat.getDrawable(resources, R.drawable.ic_error_black, it.theme)!!)
                .positiveText("OK")
                .build()
                .show()
        }
    }

    // Plain informational dialog without the error icon.
    fun dialog(title: String, text: String) {
        activity?.let {
            MaterialDialog.Builder(it)
                .content(text)
                .title(title)
                .positiveText("OK")
                .build()
                .show()
        }
    }

    // The dialog cannot be cancelled and shows an indeterminate spinner. Without an activity
    // nothing is shown and the stored reference stays unchanged.
    fun loadingDialog(text: String) {
        activity?.let {
            loadingDialog = MaterialDialog.Builder(it)
                .content(text)
                .progress(true, 0)
                .cancelable(false)
                .show()
        }
    }

    // Also safe to call when no dialog is open, because the null reference makes cancel a no-op.
    fun closeLoadingDialog() {
        loadingDialog?.cancel()
        loadingDialog = null
    }

    companion object {
        /**
         * Stores the canMoveBack flag in the fragment arguments under ARG_CAN_MOVE_BACK.
         */
        fun newInstance(canMoveBack: Boolean): LogInFragment {
            val fragment = LogInFragment()
            val args = Bundle()
            args.putBoolean("ARG_CAN_MOVE_BACK", canMoveBack)
            fragment.arguments = args
            return fragment
        }
    }

}
