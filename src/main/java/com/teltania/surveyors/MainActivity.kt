/*
 * Builds every screen in code: on start it either restores a remembered sign-in by fetching the
 * panel state on a worker thread, or shows the sign-in form. A successful login or fetch hands the
 * returned state JSON to workspace, which draws one of four tab screens from it. The preview
 * button sends PreviewData's sample state down the same path with preview set. Each network call
 * goes through background, which runs the call on its own thread and posts the result or failure
 * back to the UI thread. A language change is saved and applied by recreating the activity, whose
 * base context AppLanguage wraps.
 */
package com.teltania.surveyors

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref.BooleanRef

import org.json.JSONObject

/**
 * The launcher: signs the surveyor in, or restores a remembered sign-in, then shows the
 * workspace's four tabs on the panel's state, or on sample data in the app preview.
 */
class MainActivity : Activity() {
    /**
     * Accent colour for headings, the selected tab and the preview banner; grey marks secondary
     * lines and unselected tabs.
     */
    private val teal = Color.rgb(15, 118, 110)
    private val grey = Color.rgb(100, 116, 139)
    /**
     * True only while the workspace shows sample data; signIn resets it, workspace reads it for
     * the banner and profile reads it to choose the leave button.
     */
    private var preview = false

    /**
     * The activity's context comes from AppLanguage.wrap, so the recreate() after a language
     * change passes through here again with the saved choice.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Push messages are posted only once Android 13 and later grant this.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        // With a saved login, a waiting line shows while the state is fetched; a failed fetch
        // falls back to the sign-in form, with the failure's message as its notice.
        if (SurveyorApi.hasSavedLogin()) {
            setContentView(page(line(text("Restoring your sign-in…"))))
            background({ SurveyorApi.fetchState() }, ::workspace) { signIn(it) }
        } else {
            signIn(null)
        }
    }

    /**
     * Looks up the shown text for an English key through UiText; AppTest shows that an
     * unregistered key comes back unchanged.
     */
    private fun text(english: String) = UiText.text(this, english)

    /**
     * Every plain text row is made here; the 8-pixel top and bottom padding spaces the rows apart.
     */
    private fun line(value: String, size: Float = 16f, color: Int = Color.BLACK) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        setPadding(0, 8, 0, 8)
    }

    /**
     * View.NO_ID is passed where a column needs no id; tests find the tab and screen columns by
     * the ids given here.
     */
    private fun column(id: Int, vararg views: View) = LinearLayout(this).apply {
        this.id = id
        orientation = LinearLayout.VERTICAL
        views.forEach(::addView)
    }

    /**
     * A ScrollView holds a single child, so the views are first gathered into one padded vertical
     * column.
     */
    private fun page(vararg views: View) = ScrollView(this).apply {
        addView(column(View.NO_ID, *views).apply { setPadding(32, 32, 32, 32) })
    }

    private fun button(id: Int, english: String, action: (View) -> Unit) = Button(this).apply {
        this.id = id
        text = text(english)
        setOnClickListener(action)
    }

    /** Runs work off the main thread, then hands its result or failure back on it. */
    private fun <T> background(work: () -> T, done: (T) -> Unit, failed: (Throwable) -> Unit) {
        // One new thread per call. runCatching catches any Throwable from work, and fold picks
        // done or failed on the UI thread, so both callbacks may touch views.
        thread {
            val result = runCatching(work)
            runOnUiThread { result.fold(done, failed) }
        }
    }

    /**
     * Shows the sign-in form; error, when given, sets the notice's first text. Clearing preview
     * here means that the Exit preview button returns without the banner.
     */
    private fun signIn(error: Throwable?) {
        preview = false
        val email = EditText(this).apply {
            id = R.id.native_email
            hint = text("Email address")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val password = EditText(this).apply {
            id = R.id.native_password
            hint = text("Password")
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val remember = CheckBox(this).apply {
            id = R.id.native_remember_me
            text = text("Remember me")
        }
        val notice = line(text(error?.let(AppErrorMessages::forError) ?: "Sign in to your surveyor workspace."))
        notice.id = R.id.connection_notice
        // The lambda receives the clicked view. It stays disabled while login runs and is
        // re-enabled only on failure; on success workspace replaces the whole content view.
        val signIn = button(R.id.native_signin, "Sign in") { button ->
            notice.text = text("Signing in…")
            button.isEnabled = false
            // The values are read here on the UI thread, so the worker gets only plain strings;
            // the email is trimmed, but the password is sent as typed.
            val address = email.text.toString().trim()
            val secret = password.text.toString()
            val keep = remember.isChecked
            // Empty fields are not checked here: they go to login, and the panel's answer becomes
            // the notice, for example the 422 message for an empty password in PanelTest.
            background({ SurveyorApi.login(address, secret, keep) }, ::workspace) { failure ->
                button.isEnabled = true
                notice.text = text(AppErrorMessages.forError(failure))
            }
        }
        // No network call: the sample state goes straight to workspace, and preview must be set
        // first for the banner and the Exit preview button to appear.
        val sample = button(R.id.native_preview, "App preview") {
            preview = true
            workspace(PreviewData.state())
        }
        // Pairs each code in LanguageChoice.codes with a label by position, so the codes must run
        // system, English, French, Arabic; zip stops at the shorter list.
        val options = LanguageChoice.codes.zip(listOf("System language", "English", "French", "Arabic")) { code, name ->
            LocalizedOption(code, text(name))
        }
        val language = Spinner(this)
        language.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, options)
        // A saved code missing from the list gives indexOf -1, and coerceAtLeast turns that into
        // the first option.
        language.setSelection(LanguageChoice.codes.indexOf(AppLanguage.selected(this)).coerceAtLeast(0))
        // The first call comes from the initial selection, not from the surveyor; a restored
        // selection calls again with the saved language, which must not recreate once more.
        language.onItemSelectedListener = OnSelectItemListener(true, BooleanRef().apply { element = true }) {
            // The stored value of the chosen option is compared with the saved code, so only a
            // real change saves and recreates.
            val chosen = options[language.selectedItemPosition].value
            if (chosen != AppLanguage.selected(this)) {
                AppLanguage.save(this, chosen)
                recreate()
            }
        }
        setContentView(page(
            line(text("Welcome back."), 24f, teal), email, password, remember, signIn, notice, sample,
            line(text("App language"), 14f, grey), language,
        ))
    }

    /**
     * Replaces the whole window with a scrolling content area above a bottom tab row. Every screen
     * reads the one state object passed in, so switching tabs never fetches again.
     */
    private fun workspace(state: JSONObject) {
        val content = FrameLayout(this)
        val tabs = LinearLayout(this)
        val names = listOf("Home", "Surveys", "Earnings", "Profile")
        val ids = listOf(R.id.native_tab_home, R.id.native_tab_surveys, R.id.native_tab_earnings, R.id.native_tab_profile)
        // names, ids and screens are matched by index, so a new tab needs an entry at the same
        // place in all three lists.
        val screens = listOf(::home, ::surveys, ::earnings, ::profile)
        // Nested so that each tab's click listener can call it again with its own index; each call
        // rebuilds both the content and the tab row.
        fun select(index: Int) {
            content.removeAllViews()
            content.addView(screens[index](state))
            // NavIcon keeps its colour, so the row is built again around the new selection.
            tabs.removeAllViews()
            names.forEachIndexed { tab, name ->
                val color = if (tab == index) teal else grey
                val icon = NavIcon(this, tab, color)
                val label = line(text(name), 12f, color).apply { gravity = Gravity.CENTER }
                // Zero width with weight 1 gives the four tabs equal shares of the row.
                tabs.addView(column(ids[tab], icon, label).apply {
                    gravity = Gravity.CENTER
                    setOnClickListener { select(tab) }
                    // Fixes the icon at 56 by 56 pixels inside its column.
                    icon.layoutParams = LinearLayout.LayoutParams(56, 56)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        // Fills content and tabs before they are placed into root below.
        select(0)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        if (preview) root.addView(line(text("PREVIEW  ·  Sample data"), 12f, teal).apply { gravity = Gravity.CENTER })
        // Zero height with weight 1 lets the scrolling content take all the height that the banner
        // and the tab row leave.
        root.addView(page(content), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(tabs)
        setContentView(root)
    }

    /**
     * user.name and summary must be present or getJSONObject and getString throw, while optInt
     * reads a missing count as 0; remaining 15 and pending_review 4 read "15 remaining  ·  4
     * awaiting review".
     */
    private fun home(state: JSONObject): View {
        val summary = state.getJSONObject("summary")
        return column(
            R.id.native_home,
            line(UiText.format(this, "Let's get to work, %1\$s.", state.getJSONObject("user").getString("name")), 22f, teal),
            line(UiText.format(
                this, "%1\$d remaining  ·  %2\$d awaiting review", summary.optInt("remaining"), summary.optInt("pending_review")
            )),
        )
    }

    /**
     * Adds a title, a progress line and a due-date line for each assignment, in array order. For
     * example, completed 2 and assigned 10 read "2 of 10 interviews   →". A missing due date shows
     * as an empty string.
     */
    private fun surveys(state: JSONObject): View {
        val list = column(R.id.native_surveys, line(text("Your assignments"), 22f, teal))
        val assignments = state.getJSONArray("assignments")
        for (index in 0 until assignments.length()) {
            val item = assignments.getJSONObject(index)
            list.addView(line(item.getString("title"), 18f))
            list.addView(line(UiText.format(
                this, "%1\$d of %2\$d interviews   →", item.optInt("completed"), item.optInt("assigned")
            ), color = teal))
            list.addView(line(UiText.format(this, "Due %1\$s", item.optString("due_date")), 14f, grey))
        }
        return list
    }

    /**
     * The scene is fixed at 280 by 310 pixels under the heading.
     */
    private fun earnings(state: JSONObject): View {
        val art = EarningsScene(this).apply { id = R.id.native_earnings_art }
        val list = column(R.id.native_earnings, line(text("Your earnings"), 22f, teal))
        list.addView(art, LinearLayout.LayoutParams(280, 310))
        val balances = state.getJSONArray("balances")
        for (index in 0 until balances.length()) {
            val balance = balances.getJSONObject(index)
            val currency = balance.getString("currency")
            // approved is read as an int, so 18000 in UGX reads "UGX: 18000"; processed is printed
            // through toString whatever its type, and a missing one prints "null".
            list.addView(line(UiText.format(this, "%1\$s: %2\$d", currency, balance.optInt("approved")), 18f))
            list.addView(line(UiText.format(
                this, "Externally processed: %1\$s %2\$s", currency, balance.opt("processed").toString()
            ), 14f, grey))
        }
        list.addView(line(text("Earning history"), 18f, teal))
        val earnings = state.getJSONArray("earnings")
        for (index in 0 until earnings.length()) {
            val earning = earnings.getJSONObject(index)
            list.addView(line(earning.getString("title")))
            // amount is read as a string, so the panel's own formatting, such as 9000.00, is kept.
            list.addView(line("${earning.getString("currency")} ${earning.getString("amount")}", 14f, grey))
        }
        return list
    }

    private fun profile(state: JSONObject): View {
        val user = state.getJSONObject("user")
        // In preview, leaving goes straight back to sign-in with no server call; otherwise logout
        // runs on a worker thread, and sign-in follows whether it succeeds or fails.
        val leave = if (preview) {
            button(R.id.native_logout, "Exit preview") { signIn(null) }
        } else {
            button(R.id.native_logout, "Sign out") {
                background({ SurveyorApi.logout(JSONObject()) }, { signIn(null) }) { signIn(null) }
            }
        }
        return column(
            R.id.native_profile,
            line(text("Your profile"), 22f, teal),
            line(user.getString("name"), 18f).apply { id = R.id.native_name },
            line(user.getString("email"), 14f, grey),
            leave,
        )
    }
}
