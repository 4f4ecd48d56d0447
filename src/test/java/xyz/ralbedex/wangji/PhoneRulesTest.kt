package xyz.ralbedex.wangji

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.ralbedex.wangji.stubs.ShizukuStandIn

/** The rules under the phone jobs: PhoneRisk, ScreenReader's parse/format, command → action, ShizukuGate. */
@RunWith(RobolectricTestRunner::class)
class PhoneRulesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Replaced in each setUp; its commands list and screen field are what the assertions inspect.
     */
    private lateinit var phone: ShizukuStandIn

    @Before fun setUp() { phone = ShizukuStandIn.install(app) }
    @After fun tearDown() = ShizukuStandIn.stop(app)

    @Test
    fun riskBlocksPackagesWithTheirChildrenAndFlagsWords() {
        assertTrue(PhoneRisk.blocked("com.android.settings"))
        // Blocking covers a listed package's children, while com.icbcx shares the leading
        // characters but not a dot-separated segment, so it stays allowed; an empty name is not
        // blocked.
        assertTrue(PhoneRisk.blocked("com.icbc.mobile"))
        assertFalse(PhoneRisk.blocked("com.icbcx"))
        assertFalse(PhoneRisk.blocked(""))
        // Risk is judged on the words of a target: a confirm-and-send label is risky, while a
        // plain time and meeting text is not.
        assertTrue(PhoneRisk.risky("确认发送"))
        assertFalse(PhoneRisk.risky("15:00 开会"))
    }

    @Test
    fun screenReaderKeepsUsefulNodesInReadingOrder() {
        // Builds a TextView node in package com.x, with the given extra attributes spliced in.
        fun node(a: String) = "<node package=\"com.x\" class=\"android.widget.TextView\" $a/>"
        // The full-screen FrameLayout root holds one copy of each case that parse must drop: a
        // duplicate, a disabled node, a node hidden from the user, a zero-width node (left 5 to
        // right 5) and a node from this app's own package.
        val xml = "<hierarchy><node package=\"com.x\" class=\"android.widget.FrameLayout\" bounds=\"[0,0][1080,2400]\">" +
            node("text=\"下面\" bounds=\"[0,900][200,1000]\"") +
            node("content-desc=\"返回\" clickable=\"true\" bounds=\"[0,100][100,200]\"") +
            "<node package=\"com.x\" class=\"android.widget.EditText\" text=\"\" bounds=\"[100,300][900,400]\"/>" +
            node("text=\"下面\" bounds=\"[0,900][200,1000]\"") +                       // duplicate
            node("text=\"灰\" enabled=\"false\" bounds=\"[0,500][10,510]\"") +
            node("text=\"藏\" visible-to-user=\"false\" bounds=\"[0,500][10,510]\"") +
            node("text=\"零\" bounds=\"[5,5][5,50]\"") +
            "<node package=\"xyz.ralbedex.wangji\" text=\"浮卡\" bounds=\"[0,0][100,100]\"/>" +
            node("scrollable=\"true\" bounds=\"[0,1000][1080,2000]\"") +
            "</node></hierarchy>"
        // Kept nodes are sorted by top edge, and each one shows the centre of its bounds. For
        // example, the back button at [0,100][100,200] becomes (50,150), and the scrollable area
        // at [0,1000][1080,2000] becomes (540,1500).
        assertEquals("当前：com.x\n屏幕 1080×2400\nN1 [可点] 返回 (50,150)\nN2 [输入框]  (500,350)\n" +
            "N3 [文字] 下面 (100,950)\nN4 [可滑]  (540,1500)\n", ScreenReader.format(ScreenReader.parse(xml, 1080, 2400)))

        // over 40: every interactive node stays, the topmost texts fill the rest, reading order kept
        val many = "<hierarchy>" + (0 until 45).joinToString("") { node("text=\"t$it\" bounds=\"[0,${it * 10}][50,${it * 10 + 10}]\"") } +
            (0 until 3).joinToString("") { node("text=\"b$it\" clickable=\"true\" bounds=\"[0,${2000 + it * 10}][50,${2010 + it * 10}]\"") } +
            "</hierarchy>"
        val s = ScreenReader.parse(many, 1080, 2400)
        assertEquals(40, s.nodes.size)
        assertEquals(listOf("t36", "b0", "b1", "b2"), s.nodes.takeLast(4).map { it.text })
        assertTrue(ScreenReader.format(s).startsWith("当前：com.x\n屏幕 1080×2400（共 48 个，只列主要的）\n"))

        // the live path: wm size + uiautomator dump through ShizukuGate
        val live = runBlocking { ScreenReader.read() }!!
        assertEquals("com.android.launcher3", live.pkg)
        assertEquals(listOf("10:30", "日历", "设置"), live.nodes.map { it.text })
        assertTrue(runBlocking { ScreenReader.awake() })
    }

    @Test
    fun commandsMapToShellActions() = runBlocking {
        // The screen is read once before the commands are cleared, so the recorded commands hold
        // only what the actions send.
        val s = ScreenReader.read()!!
        phone.commands.clear()
        suspend fun run(json: String) = PhoneSession.act(app, Actions.parse(json).cmds.single(), s)
        fun fails(json: String) = runCatching { runBlocking { run(json) } }.exceptionOrNull()?.message

        // Node 2 is the calendar icon, so its centre (240,1920) becomes the first tap in the list
        // below.
        assertEquals("点了「日历」", run("""{"do":"tap","node":2}"""))
        assertEquals("点了 (10,20)", run("""{"do":"tap","x":10,"y":20}"""))
        // On a 1080×2400 screen, swipes run between the quarter and three-quarter points over 300
        // ms: up goes from y 1800 to 600, left from x 810 to 270, and right the reverse.
        run("""{"do":"swipe","dir":"up"}"""); run("""{"do":"swipe","dir":"left"}"""); run("""{"do":"swipe","dir":"right"}""")
        assertEquals("按了返回", run("""{"do":"key","key":"back"}"""))
        // Plain ASCII goes through input text, single-quoted, with each space written as %s.
        run("""{"do":"type","text":"hi there"}""")
        // With clear set, a single input keyevent call sends 123 followed by 250 copies of 67, and
        // only then the text.
        run("""{"do":"type","text":"ok","clear":true}""")
        // Non-ASCII text is put on the clipboard and then pasted with keyevent 279, as the next
        // assertion confirms.
        assertEquals("用剪贴板粘贴了「你好」", run("""{"do":"type","text":"你好"}"""))
        assertEquals("你好", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        // The 10 ms request is reported as 300, so a wait this short is raised to 300 ms.
        assertEquals("等了 300 毫秒", run("""{"do":"wait","ms":10}"""))

        // 「日历同步」 comes first, but 「日历」 is the exact name
        for ((pkg, label) in listOf("com.x.sync" to "日历同步", "com.android.calendar" to "日历")) {
            val cal = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "Cal"; applicationInfo = cal } })
        }
        assertEquals("打开了日历", run("""{"do":"open","app":"日历"}"""))

        // The list is compared in full and in order, so any extra or reordered shell line fails
        // the test; the failures checked after it add nothing before the comparison.
        assertEquals(listOf("input tap 240 1920", "input tap 10 20",
            "input swipe 540 1800 540 600 300", "input swipe 810 1200 270 1200 300", "input swipe 270 1200 810 1200 300",
            "input keyevent 4", "input text 'hi%sthere'", "input keyevent 123 " + "67 ".repeat(250).trim(), "input text 'ok'", "input keyevent 279",
            "monkey -p com.android.calendar -c android.intent.category.LAUNCHER 1"), phone.commands)
        assertEquals("calendar", phone.screen)

        // An x of 2000 lies past the 1080-pixel width.
        assertEquals("坐标不在屏幕里", fails("""{"do":"tap","x":2000,"y":20}"""))
        // The screen read above has only three nodes.
        assertEquals("屏幕上没有 N9", fails("""{"do":"tap","node":9}"""))
        assertEquals("不认识的键", fails("""{"do":"key","key":"power"}"""))
        assertEquals("不认识的命令 fly", fails("""{"do":"fly"}"""))
        assertEquals("没找到叫「相机」的应用", fails("""{"do":"open","app":"相机"}"""))
    }

    @Test
    fun gateStatesAndFailingCommands() {
        assertEquals(ShizukuGate.State.READY, ShizukuGate.state(app))
        // a command the shell rejects throws with its stderr
        assertEquals("Error: Unknown operation string: AUTO_START",
            runCatching { runBlocking { ShizukuGate.exec("cmd appops set x AUTO_START allow") } }.exceptionOrNull()?.message)
        assertTrue(ShizukuGate.removeBattOpt(app.packageName))
        assertTrue(Perms.batteryOk(app))

        // Reinstalling without the grant moves the gate to NO_PERMISSION, and removing battery
        // optimisation then returns false.
        ShizukuStandIn.install(app, granted = false)
        assertEquals(ShizukuGate.State.NO_PERMISSION, ShizukuGate.state(app))
        assertFalse(ShizukuGate.removeBattOpt(app.packageName))
        ShizukuStandIn.stop(app)
        assertEquals(ShizukuGate.State.NOT_INSTALLED, ShizukuGate.state(app))
        assertNull(runBlocking { ScreenReader.read() })
        shadowOf(app.packageManager).installPackage(
            android.content.pm.PackageInfo().apply { packageName = ShizukuGate.MANAGER; applicationInfo = ApplicationInfo().apply { packageName = ShizukuGate.MANAGER } })
        // An installed manager package with no running service reads as NOT_RUNNING.
        assertEquals(ShizukuGate.State.NOT_RUNNING, ShizukuGate.state(app))
    }
}
