/*
 * Shows the stored crash report on a screen built entirely in code, where the user can switch
 * between the crash section and the whole report, and can send, copy, share or delete it. onCreate
 * reads the report through CrashGuard and finishes at once if none is stored. Otherwise it builds
 * the views, fills them through render and sets the send button through refreshSendButton. Sending
 * calls CrashGuard.upload with a callback that moves back to the main thread, clears the sending
 * flag and writes the status line. The button label is then derived from the sent flag and from
 * whether that status holds an error.
 */
package com.pelritix.vpn

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.roundToInt

/**
 * Shows the most recent crash report and lets the user send it to the
 * developer.
 */
class CrashActivity : ComponentActivity() {

    /**
     * Intent extra key. When true, the screen counts as opened right after a crash, which changes
     * the title and the closing button and allows the automatic send.
     */
    companion object{ const val EXTRA_FRESH="fresh" }

    /**
     * Main-thread handler used only for the delayed automatic send, so onDestroy can drop any
     * pending post with one call.
     */
    private val ui=Handler(Looper.getMainLooper())
    /**
     * palette is set in onCreate before any view is built. report is assigned only when a stored
     * report exists, because onCreate returns before buildUi otherwise, so no view ever reads an
     * unset report.
     */
    private lateinit var palette:AppAppearance.Palette
    private lateinit var report:String
    private lateinit var logView:TextView
    private lateinit var statusView:TextView
    private lateinit var sendButton:TextView
    private lateinit var crashChip:TextView
    private lateinit var fullChip:TextView

    // The two views of the report: just the crash, or everything around it.
    private var showFull=false

    // Whether the screen was opened right after the crash.
    private var fresh=false

    // Keeps a second upload from starting while one is running.
    private var sending=false

    // Whether the status line is holding an error, so the button can offer to retry.
    private var statusIsError=false

    override fun onCreate(savedInstanceState:Bundle?){
        // The light theme has to be set before super.onCreate.
        if(!AppAppearance.isNight(this))setTheme(R.style.Theme_PelriTix_Light)
        super.onCreate(savedInstanceState)
        AppLanguage.setAppContext(applicationContext)
        AuthApi.init(applicationContext)
        palette=AppAppearance.load(this)

        // Read before buildUi, because the title and the closing button are chosen from this flag.
        fresh=intent.getBooleanExtra(EXTRA_FRESH,false)
        CrashGuard.cancelNotification(this)

        val read=CrashGuard.readReport(this)
        // With no stored report there is nothing to show: a toast appears and the method returns
        // before report is assigned or any view is built.
        if(read==null){
            Toast.makeText(this,Strings.t("No crash report is stored"),Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        report=read
        // Marked as seen only after a report was actually read.
        CrashGuard.markSeen(this)

        // Direction follows the app language and lives on the window root.
        window.decorView.layoutDirection=
            if(AppLanguage.current()=="fa")android.util.LayoutDirection.RTL
            else android.util.LayoutDirection.LTR

        // buildUi assigns logView, the chips, statusView and sendButton, so render and
        // refreshSendButton must run after it.
        setContentView(buildUi())
        render()
        refreshSendButton()

        // A fresh report goes out on its own when automatic sending is on.
        if(fresh&&CrashGuard.isAutoSend(this)&&!CrashGuard.isSent(this)){
            // The send is posted on ui, so closing the screen within the 600 ms removes it in
            // onDestroy. send still checks the sending and sent flags itself.
            ui.postDelayed({send()},600)
        }
    }

    override fun onDestroy(){
        // Removes the pending automatic send so it cannot run against a destroyed activity.
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
        // Take the whole process down with the activity.
        if(isFinishing)android.os.Process.killProcess(android.os.Process.myPid())
    }

    // ── UI ──────────────────────────────────────────────────────────

    private fun buildUi():View{
        // Vertical column. The ScrollView added below gets zero height with weight 1, so it takes
        // only the space left between the header and the buttons, and the buttons stay on screen
        // for long reports.
        val root=LinearLayout(this).apply{
            orientation=LinearLayout.VERTICAL
            setBackgroundColor(palette.canvas)
            fitsSystemWindows=true
            setPadding(dp(20),dp(16),dp(20),dp(16))
        }

        root.addView(text(Strings.t(
            if(fresh)"NANA stopped unexpectedly" else "Last crash report"
        ),22f,palette.ink,true))
        root.addView(text(Strings.t(
            "This is what the app was doing when it failed. Sensitive details are coded. "+
            "Sending the report lets the developer find and fix the cause."
        ),13f,palette.muted,false),lp(top=6))

        // The summary line is added only when it is not blank. It is forced to left-to-right so it
        // reads the same when the window is RTL.
        val headline=CrashGuard.reportSummary(this)
        if(headline.isNotBlank()){
            root.addView(text(headline,13f,palette.error,true).apply{
                textDirection=View.TEXT_DIRECTION_LTR
                setPadding(dp(12),dp(10),dp(12),dp(10))
                background=rounded(palette.surfaceVariant,14,palette.divider)
            },lp(top=12))
        }

        // Switch between the failure itself and the session leading up to it.
        root.addView(LinearLayout(this).apply{
            orientation=LinearLayout.HORIZONTAL
            // Each chip sets showFull and calls render, which repaints both chips, so exactly one
            // looks selected.
            crashChip=chip(Strings.t("Crash")){showFull=false;render()}
            fullChip=chip(Strings.t("Full report")){showFull=true;render()}
            addView(crashChip,LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f).apply{marginEnd=dp(6)})
            addView(fullChip,LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f))
        },lp(top=12))

        // Monospace and forced left-to-right inside a possibly RTL window, so report lines keep
        // their layout. Selectable so part of the text can be copied.
        logView=TextView(this).apply{
            typeface=Typeface.MONOSPACE
            textSize=11.5f
            setTextColor(palette.ink)
            setTextIsSelectable(true)
            textDirection=View.TEXT_DIRECTION_LTR
            setPadding(dp(12),dp(10),dp(12),dp(10))
        }
        root.addView(ScrollView(this).apply{
            background=rounded(palette.surface,14,palette.divider)
            addView(logView)
            layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f).apply{topMargin=dp(10)}
        })

        // Hidden until setStatus first runs. refreshSendButton checks this visibility, so TRY
        // AGAIN appears only once an error is actually shown.
        statusView=text("",13f,palette.muted,false).apply{visibility=View.GONE}
        root.addView(statusView,lp(top=10))

        sendButton=button(Strings.t("SEND REPORT"),filled=true){send()}
        root.addView(sendButton,lp(top=10))

        root.addView(LinearLayout(this).apply{
            orientation=LinearLayout.HORIZONTAL
            addView(button(Strings.t("COPY"),filled=false){copy()},rowItem())
            addView(button(Strings.t("SHARE"),filled=false){share()},rowItem())
            addView(button(Strings.t("MENU"),filled=false){showMenu()},rowItem(last=true))
        },lp(top=8))

        // On a fresh crash this restarts the app through openApp, otherwise it only closes this
        // screen.
        root.addView(button(
            Strings.t(if(fresh)"OPEN THE APP" else "CLOSE"),
            filled=false
        ){if(fresh)openApp(false)else finish()},lp(top=8))

        return root
    }

    private fun render(){
        // The crash-only view is derived from the same report string, so switching chips never
        // reads storage again.
        logView.text=if(showFull)report else CrashGuard.crashOnly(report)
        paintChip(crashChip,!showFull)
        paintChip(fullChip,showFull)
    }

    // ── Sending ─────────────────────────────────────────────────────

    private fun send(){
        // sending blocks a second tap while an upload runs. The isSent check below also stops the
        // delayed automatic send after a success.
        if(sending)return
        // A report that was already sent is never uploaded again.
        if(CrashGuard.isSent(this))return
        // The button is disabled and dimmed here, and only refreshSendButton in the callback
        // enables it again.
        sending=true
        sendButton.isEnabled=false
        sendButton.alpha=0.6f
        sendButton.text=Strings.t("Sending…")
        setStatus(Strings.t("Sending the report…"),false)

        // View work is moved to the UI thread. If the activity is finishing or destroyed by then,
        // the result is dropped without marking the report sent.
        CrashGuard.upload(this,report){result->
            runOnUiThread{
                if(isFinishing||isDestroyed)return@runOnUiThread
                sending=false
                when(result){
                    CrashGuard.SendResult.Sent->{
                        // Only Sent records the report as sent. The other three results leave it
                        // sendable, and the button turns into TRY AGAIN.
                        CrashGuard.markSent(this)
                        setStatus(Strings.t("The report was sent to the developer. Thank you."),false)
                    }
                    CrashGuard.SendResult.NotSignedIn->
                        setStatus(Strings.t("You must be signed in to send the report"),true)
                    CrashGuard.SendResult.NetworkError->
                        setStatus(Strings.t("Could not connect to the server. Please check your internet connection"),true)
                    is CrashGuard.SendResult.Failed->
                        setStatus(Strings.t(result.message),true)
                }
                // Runs after every result. For example, NetworkError sets statusIsError and shows
                // the status, so the label becomes TRY AGAIN and the button is enabled.
                refreshSendButton()
            }
        }
    }

    private fun refreshSendButton(){
        // The sent state overrides everything: SENT, disabled and dimmed, whatever the status line
        // says.
        if(CrashGuard.isSent(this)){
            sendButton.text=Strings.t("SENT")
            sendButton.isEnabled=false
            sendButton.alpha=0.6f
            return
        }
        sendButton.text=if(statusView.visibility==View.VISIBLE&&statusIsError)
            Strings.t("TRY AGAIN")
        else Strings.t("SEND REPORT")
        sendButton.isEnabled=true
        sendButton.alpha=1f
    }

    private fun setStatus(message:String,error:Boolean){
        // Stored together with the text, because refreshSendButton reads it later to choose the
        // label.
        statusIsError=error
        statusView.text=message
        statusView.setTextColor(if(error)palette.error else palette.muted)
        statusView.visibility=View.VISIBLE
    }

    // ── Copy, share, menu ───────────────────────────────────────────

    private fun copy(){
        getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText(Strings.t("NANA log"),report))
        // Size is the character count divided by 1024 with integer division. A 1,500-character
        // report shows 1 KB, and anything under 1,024 characters shows 0.
        Toast.makeText(
            this,
            Strings.tf("Log copied (%s KB)",report.length/1024),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun share(){
        runCatching{
            // Fixed name under cacheDir/logs, so each share overwrites the previous file. Any
            // failure in writing, building the URI or starting the chooser ends in the toast
            // below.
            val dir=File(cacheDir,"logs").apply{mkdirs()}
            val file=File(dir,"nana-crash.txt").apply{writeText(report)}
            // The read-URI grant flag added below lets the receiving app open this content URI.
            val uri=FileProvider.getUriForFile(this,"$packageName.fileprovider",file)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT,"NANA crash report")
                    .putExtra(Intent.EXTRA_STREAM,uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                Strings.t("Share log")
            ))
        }.onFailure{
            Toast.makeText(this,Strings.tf("Could not write the log: %s",it.message.toString()),Toast.LENGTH_LONG).show()
        }
    }

    private fun showMenu(){
        // Read once when the menu opens. The toggle item flips this captured value, and the menu
        // is rebuilt on every open, so its label matches the stored setting.
        val autoSend=CrashGuard.isAutoSend(this)
        val dialog=Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val panel=LinearLayout(this).apply{
            orientation=LinearLayout.VERTICAL
            setPadding(dp(24),dp(24),dp(24),dp(24))
            background=rounded(palette.surface,28,palette.surface)
            // The dialog's panel follows the app language's direction too.
            layoutDirection=if(AppLanguage.current()=="fa")
                android.util.LayoutDirection.RTL else android.util.LayoutDirection.LTR
        }

        fun item(label:String,danger:Boolean=false,action:()->Unit){
            // Every item dismisses the dialog before running its action, so the dialog is gone
            // before an action leaves the screen.
            panel.addView(button(label,filled=false){dialog.dismiss();action()}.apply{
                if(danger)setTextColor(palette.error)
            },lp(top=10))
        }

        panel.addView(text(Strings.t("Debug menu"),19f,palette.ink,true))
        item(Strings.t("Open the app and show its log screen")){openApp(true)}
        item(Strings.t(
            if(autoSend)"Automatic sending: ON (tap to turn off)"
            else "Automatic sending: OFF (tap to turn on)"
        )){
            CrashGuard.setAutoSend(this,!autoSend)
            Toast.makeText(
                this,
                Strings.t(if(!autoSend)"Crash reports will be sent automatically"
                    else "Crash reports will not be sent automatically"),
                Toast.LENGTH_SHORT
            ).show()
        }
        item(Strings.t("Delete this report"),danger=true){
            CrashGuard.deleteReport(this)
            Toast.makeText(this,Strings.t("Report deleted"),Toast.LENGTH_SHORT).show()
            // The report on screen no longer exists in storage, so the screen closes, restarting
            // the app if it was opened by the crash.
            if(fresh)openApp(false)else finish()
        }
        item(Strings.t("Turn off this crash screen"),danger=true){
            CrashGuard.setEnabled(this,false)
            Toast.makeText(this,Strings.t("The crash screen is off. You can turn it on in Settings."),Toast.LENGTH_LONG).show()
        }
        // Empty action: dismissing inside item() is all it does.
        item(Strings.t("Close")){}

        dialog.setContentView(FrameLayout(this).apply{
            setPadding(dp(16),dp(0),dp(16),dp(16))
            addView(panel)
        })
        dialog.show()
        // Set after show. The transparent window background lets the panel's rounded corners show,
        // the FrameLayout padding keeps it off the screen edges, and bottom gravity pins it to the
        // bottom.
        dialog.window?.apply{
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.62f)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    private fun openApp(openLogs:Boolean){
        val launch=packageManager.getLaunchIntentForPackage(packageName)
        // Without a launcher intent the task is simply closed.
        if(launch==null){finishAndRemoveTask();return}
        // NEW_TASK with CLEAR_TASK starts the app in a fresh task, replacing what was there. The
        // extra is added only when openLogs is true.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if(openLogs)launch.putExtra(CrashGuard.EXTRA_OPEN_LOGS,true)
        startActivity(launch)
        finishAndRemoveTask()
    }

    // ── Drawing ─────────────────────────────────────────────────────

    private fun text(value:String,size:Float,color:Int,medium:Boolean)=
        TextView(this).apply{
            text=value
            textSize=size
            setTextColor(color)
            // Outside English, give the lines air so the glyphs do not touch.
            if(AppLanguage.current()!="en")
                setLineSpacing(0f, Typefaces.lineHeightMult())
            typeface=if(medium)Typefaces.medium(this@CrashActivity)
                else Typefaces.regular(this@CrashActivity)
        }

    private fun chip(caption:String,onClick:()->Unit)=
        text(caption,13f,palette.ink,true).apply{
            gravity=Gravity.CENTER
            setPadding(dp(12),dp(8),dp(12),dp(8))
            isClickable=true
            isFocusable=true
            setOnClickListener{onClick()}
        }

    private fun paintChip(chip:TextView,on:Boolean){
        // The selected chip uses the same primary fill with primaryContainer text as the filled
        // send button.
        chip.setTextColor(if(on)palette.primaryContainer else palette.ink)
        chip.background=rounded(
            if(on)palette.primary else palette.surfaceVariant,14,
            if(on)palette.primary else palette.divider
        )
    }

    private fun button(caption:String,filled:Boolean,onClick:()->Unit)=
        text(caption,13f,
            if(filled)palette.primaryContainer else palette.primaryText,true
        ).apply{
            gravity=Gravity.CENTER
            setPadding(dp(14),dp(13),dp(14),dp(13))
            background=rounded(
                if(filled)palette.primary else palette.surfaceVariant,14,
                if(filled)palette.primary else palette.divider
            )
            isClickable=true
            isFocusable=true
            setOnClickListener{onClick()}
        }

    /**
     * Radius and the 1-unit stroke are given in dp and converted through dp().
     */
    private fun rounded(fill:Int,radius:Int,stroke:Int)=
        GradientDrawable().apply{
            setColor(fill)
            cornerRadius=dp(radius).toFloat()
            setStroke(dp(1),stroke)
        }

    /**
     * Full width, wrapped height and a top margin in dp. The default 0 adds no margin.
     */
    private fun lp(top:Int=0)=
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply{topMargin=dp(top)}

    private fun rowItem(last:Boolean=false)=
        LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f).apply{
            // marginEnd (not right) so the gap flips in RTL. The last item has none, so the row
            // lines up with the column edges.
            if(!last)marginEnd=dp(8)
        }

    /**
     * Multiplies by screen density and rounds. At density 2.75, dp(20) is 55 px and dp(1) is 2.75,
     * rounded to 3 px.
     */
    private fun dp(value:Int)=(value*resources.displayMetrics.density).roundToInt()
}
