/*
 * Builds and runs a single-screen dashboard for a rooted device's eSIM bridge module. The screen
 * has a master switch, a status card for physical SIM slot 2, health tiles, and several feature
 * switches. The whole layout is built in code once, in onCreate. Then refreshDashboard asks
 * ProbeInspector for a JSON status report on a background worker and binds it into every view
 * through bindDashboard. User actions go one of two ways: feature toggles call the phone-process
 * controller through ProbeInspector.callPhoneCtrl, and root-only toggles run the module's action
 * script through su. Every action ends by posting back to the main thread and refreshing the
 * dashboard. The bindingUi flag keeps programmatic switch changes from firing those actions again.
 */
package io.github.elteren.esimh4probe;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds all view references as fields so that bindDashboard, and the listeners set up in
 * setupSwitches, can reach the views that buildContentView created.
 */
public final class MainActivity extends Activity {

    /**
     * Log tag used for every report dump and failure in this class.
     */
    private static final String TAG = "EsimH4Probe";
    /**
     * Absolute path of the module's shell script, which is run under su by runRootSwitchAction
     * with arguments such as "on", "off", "umount_guard on" or "tester off".
     */
    private static final String ACTION_SCRIPT =
            "/data/adb/modules/XiaomiEsimLPAHyperOS4/action.sh";

    /**
     * The single worker thread runs every background job in submission order: report inspection,
     * phone-controller calls and root shell commands. A slow root command therefore delays a
     * refresh queued behind it. It is static, so activity instances created later reuse the same
     * thread.
     */
    private static final ExecutorService IO_EXEC =
            Executors.newSingleThreadExecutor(r -> {
                // A daemon thread with a fixed name, so the worker never keeps the process's JVM
                // alive by itself.
                Thread t = new Thread(r, "EsimH4-UIWorker");
                t.setDaemon(true);
                return t;
            });

    /**
     * Main-looper handler used only for the delayed snack-hide task, so that onDestroy can drop
     * any pending hide with one call.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a refresh is queued or running. A refreshDashboard call made during that time
     * returns at once rather than queuing a second inspection.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);

    /**
     * Colour set resolved once in onCreate; every builder and styling method below reads it, so it
     * must be set before buildContentView runs.
     */
    private M3Ui.Palette palette;
    private FrameLayout rootOverlay;

    // Hero 总控卡片
    private LinearLayout cardMasterHero;
    private FrameLayout heroIconContainer;
    private ImageView ivHeroIcon;
    private TextView tvHeroTitle;
    private TextView tvHeroSubtitle;
    /**
     * Thin animated bar under the top bar, shown by setBusy. It stays in the layout as INVISIBLE,
     * so showing it never shifts the content.
     */
    private IndeterminateM3Bar progressBar;
    private M3Ui.M3Switch switchMasterMode;

    // SIM2 环境状态卡
    private TextView tvSim2Meta;
    private TextView tvSim2Badge;
    private TextView tvSim2Detail;
    private TextView tvBadgeMount;
    private TextView tvBadgePhoneHook;
    private TextView tvBadgeLpaHook;
    private TextView tvBadgeEuicc;
    private LinearLayout btnManageEsim;
    private LinearLayout btnMobileNetwork;
    private LinearLayout btnLaunchTester;

    // 告警建议卡片
    private LinearLayout cardAlertBanner;
    private TextView tvAlertMessage;

    // 核心开关区块（4 项核心开关）
    private M3Ui.SwitchRow rowSystemEsim;
    private M3Ui.SwitchRow rowCarrierBridge;
    private M3Ui.SwitchRow rowLpaUriBridge;
    private M3Ui.SwitchRow rowRewriteText;

    // 内核兼容与组件管理区块
    private M3Ui.SwitchRow rowUmountGuard;
    private M3Ui.SwitchRow rowTesterApp;

    // 反馈区
    private TextView snackView;
    /**
     * The pending hide runnable for the current snack. It is kept so that a newer message can
     * cancel the older fade-out.
     */
    private Runnable hideSnackTask;

    /**
     * Last parsed status report, or null until the first refresh succeeds. openNativeEsimManager
     * uses it for gating, and showDiagnosticsDialog displays it.
     */
    private JSONObject lastReport = null;
    /**
     * While true, every switch listener returns at once. bindDashboard and setSwitchSilently set
     * it so that setting a switch in code never starts a shell command or phone-controller call.
     */
    private boolean bindingUi = false;

    /**
     * The order of the steps matters: the palette must exist before views are built, the views
     * before insets are applied and listeners are attached, and the listeners before the first
     * refresh binds data into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        palette = M3Ui.Palette.resolve(this);
        setContentView(buildContentView());
        M3Ui.applyEdgeToEdge(this, palette);
        setupSwitches();
        refreshDashboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes each time the activity returns to the foreground, so changes made in system
        // settings show up. On first launch this follows the onCreate refresh, and it returns
        // early if that refresh is still in flight.
        refreshDashboard();
    }

    @Override
    protected void onDestroy() {
        // The bar's animator repeats forever, so it is cancelled here to stop further redraws of a
        // destroyed view.
        if (progressBar != null) progressBar.stopAnimation();
        // Drops any pending snack hide so that it cannot run after the activity is gone.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // =====================================================================
    // 界面构建
    // =====================================================================

    private View buildContentView() {
        // Creates the whole view tree in code. A FrameLayout root holds the main column (top bar,
        // progress bar, scrolling content) and a snack TextView added last, so the snack floats
        // above everything. The fields assigned here are what bindDashboard later updates.
        rootOverlay = new FrameLayout(this);
        rootOverlay.setBackgroundColor(palette.pageBg);

        LinearLayout mainCol = new LinearLayout(this);
        mainCol.setOrientation(LinearLayout.VERTICAL);
        mainCol.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 顶部胶囊 TopAppBar
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(palette.pageBg);
        // These padding values are the starting values. The insets listener below replaces them
        // with the same 18/12 dp plus the system bar insets.
        int barPadH = M3Ui.dp(this, 18), barPadV = M3Ui.dp(this, 12);
        topBar.setPadding(barPadH, barPadV, barPadH, barPadV);

        LinearLayout titleWrap = new LinearLayout(this);
        titleWrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams twLp = new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1.0f);
        twLp.rightMargin = M3Ui.dp(this, 10);
        titleWrap.setLayoutParams(twLp);

        TextView tvAppTitle = new TextView(this);
        tvAppTitle.setText(R.string.app_name);
        tvAppTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        tvAppTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        tvAppTitle.setTextColor(palette.onSurface);
        titleWrap.addView(tvAppTitle);

        TextView tvVerPill = new TextView(this);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        vlp.topMargin = M3Ui.dp(this, 3);
        tvVerPill.setLayoutParams(vlp);
        tvVerPill.setText("v0.6.1 · SIM2 实体卡桥接");
        tvVerPill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tvVerPill.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tvVerPill.setTextColor(palette.onSecondaryContainer);
        tvVerPill.setPadding(M3Ui.dp(this, 8), M3Ui.dp(this, 2),
                M3Ui.dp(this, 8), M3Ui.dp(this, 2));
        tvVerPill.setBackground(M3Ui.roundedRect(this, palette.secondaryContainer, 999f, 0, 0));
        titleWrap.addView(tvVerPill);
        topBar.addView(titleWrap);

        // The refresh icon starts a refresh and shows a confirmation snack at once; the snack does
        // not wait for the refresh to finish.
        ImageView btnRefreshTop = M3Ui.createIconButton(
                this, palette, R.drawable.ic_refresh_24, "刷新底层诊断",
                () -> { refreshDashboard(); showSnack("已刷新底层挂载与卡槽状态"); });
        // The cast relies on createIconButton having already given the button
        // LinearLayout.LayoutParams. Changing the margin here takes effect when the button is
        // added just below.
        LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) btnRefreshTop.getLayoutParams();
        rlp.rightMargin = M3Ui.dp(this, 8);
        topBar.addView(btnRefreshTop);

        ImageView btnDiagTop = M3Ui.createIconButton(
                this, palette, R.drawable.ic_terminal_24, "底层脱敏诊断报告",
                this::showDiagnosticsDialog);
        topBar.addView(btnDiagTop);
        mainCol.addView(topBar);

        progressBar = new IndeterminateM3Bar(this, palette);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, M3Ui.dp(this, 3)));
        // INVISIBLE rather than GONE keeps the bar's 3 dp of height reserved, so toggling busy
        // state never makes the content jump.
        progressBar.setVisibility(View.INVISIBLE);
        mainCol.addView(progressBar);

        // A height of zero with weight 1 makes the scroll view take all vertical space left below
        // the top bar and progress bar.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.setFillViewport(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // With clip-to-padding off, content scrolls under the bottom padding that the insets
        // listener adds, rather than being cut off above the navigation bar.
        scrollView.setClipToPadding(false);

        LinearLayout contentCol = new LinearLayout(this);
        contentCol.setOrientation(LinearLayout.VERTICAL);
        contentCol.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, WRAP_CONTENT));

        // ===== 1. 总控 Hero 卡片（横向布局） =====
        cardMasterHero = new LinearLayout(this);
        cardMasterHero.setOrientation(LinearLayout.HORIZONTAL);
        cardMasterHero.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams heroLp = new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT);
        heroLp.topMargin = M3Ui.dp(this, 4);
        cardMasterHero.setLayoutParams(heroLp);
        int heroPadH = M3Ui.dp(this, 20), heroPadV = M3Ui.dp(this, 20);
        cardMasterHero.setPadding(heroPadH, heroPadV, heroPadH, heroPadV);
        // The whole hero card is clickable; setupSwitches routes a click on it to the master
        // switch.
        cardMasterHero.setClickable(true);
        cardMasterHero.setFocusable(true);

        // A 48 dp circle holding a 24 dp centred icon; styleHeroCard recolours both the circle and
        // the icon tint.
        heroIconContainer = new FrameLayout(this);
        int heroCirclePx = M3Ui.dp(this, 48);
        LinearLayout.LayoutParams hicLp = new LinearLayout.LayoutParams(heroCirclePx, heroCirclePx);
        hicLp.rightMargin = M3Ui.dp(this, 16);
        heroIconContainer.setLayoutParams(hicLp);
        ivHeroIcon = new ImageView(this);
        int heroIconPx = M3Ui.dp(this, 24);
        ivHeroIcon.setLayoutParams(new FrameLayout.LayoutParams(heroIconPx, heroIconPx, Gravity.CENTER));
        ivHeroIcon.setImageResource(R.drawable.ic_power_24);
        heroIconContainer.addView(ivHeroIcon);
        cardMasterHero.addView(heroIconContainer);

        LinearLayout heroTextCol = new LinearLayout(this);
        heroTextCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams htLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        htLp.rightMargin = M3Ui.dp(this, 12);
        heroTextCol.setLayoutParams(htLp);
        tvHeroTitle = new TextView(this);
        tvHeroTitle.setText("正在读取桥接状态…");
        tvHeroTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.5f);
        tvHeroTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        heroTextCol.addView(tvHeroTitle);

        tvHeroSubtitle = new TextView(this);
        LinearLayout.LayoutParams hsLp = new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT);
        hsLp.topMargin = M3Ui.dp(this, 3);
        tvHeroSubtitle.setLayoutParams(hsLp);
        tvHeroSubtitle.setText("正在检测系统特权与电话框架");
        tvHeroSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.8f);
        tvHeroSubtitle.setLineSpacing(M3Ui.dpf(this, 2.0f), 1.0f);
        heroTextCol.addView(tvHeroSubtitle);
        cardMasterHero.addView(heroTextCol);

        switchMasterMode = new M3Ui.M3Switch(this, palette);
        cardMasterHero.addView(switchMasterMode);
        // Gives the hero its "active and healthy" look before any report arrives. It has to run
        // after the title, subtitle and icon views above exist, because it colours them.
        styleHeroCard(true, true);
        contentCol.addView(cardMasterHero);

        // ===== 2. 系统挂载限制或状态横幅 =====
        cardAlertBanner = new LinearLayout(this);
        // The alert banner starts hidden; only bindDashboard shows it, when the module is on but
        // the mount or the phone hook is missing.
        cardAlertBanner.setOrientation(LinearLayout.HORIZONTAL);
        cardAlertBanner.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams alertLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        alertLp.topMargin = M3Ui.dp(this, 10);
        cardAlertBanner.setLayoutParams(alertLp);
        int alertPad = M3Ui.dp(this, 16);
        cardAlertBanner.setPadding(alertPad, M3Ui.dp(this, 14), alertPad, M3Ui.dp(this, 14));
        cardAlertBanner.setBackground(M3Ui.roundedRect(this,
                palette.errorContainer, 20f, 0, 0));
        cardAlertBanner.setVisibility(View.GONE);

        ImageView ivAlert = new ImageView(this);
        int alertIconPx = M3Ui.dp(this, 20);
        LinearLayout.LayoutParams aiLp = new LinearLayout.LayoutParams(alertIconPx, alertIconPx);
        aiLp.rightMargin = M3Ui.dp(this, 12);
        aiLp.topMargin = M3Ui.dp(this, 2);
        ivAlert.setLayoutParams(aiLp);
        ivAlert.setImageResource(R.drawable.ic_error_24);
        ivAlert.setImageTintList(ColorStateList.valueOf(palette.onErrorContainer));
        cardAlertBanner.addView(ivAlert);

        tvAlertMessage = new TextView(this);
        tvAlertMessage.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
        tvAlertMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.8f);
        tvAlertMessage.setLineSpacing(M3Ui.dpf(this, 2.5f), 1.0f);
        tvAlertMessage.setTextColor(palette.onErrorContainer);
        cardAlertBanner.addView(tvAlertMessage);
        contentCol.addView(cardAlertBanner);

        // ===== 3. 硬件底层卡槽 SIM2 仪表卡 =====
        contentCol.addView(M3Ui.createSectionHeader(this, palette, "硬件与框架状态"));

        // The slot-2 card stacks a header row, a detail line, a 2×2 grid of health tiles and the
        // action buttons.
        LinearLayout simCard = new LinearLayout(this);
        simCard.setOrientation(LinearLayout.VERTICAL);
        simCard.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        int cardPad = M3Ui.dp(this, 18);
        simCard.setPadding(cardPad, cardPad, cardPad, cardPad);
        simCard.setBackground(M3Ui.roundedRect(this,
                palette.cardBg, 24f, 0, 0));

        // 头部行
        LinearLayout simHead = new LinearLayout(this);
        simHead.setOrientation(LinearLayout.HORIZONTAL);
        simHead.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout simIconBox = new FrameLayout(this);
        int simBoxPx = M3Ui.dp(this, 44);
        LinearLayout.LayoutParams sibLp = new LinearLayout.LayoutParams(simBoxPx, simBoxPx);
        sibLp.rightMargin = M3Ui.dp(this, 14);
        simIconBox.setLayoutParams(sibLp);
        simIconBox.setBackground(M3Ui.roundedRect(this, palette.secondaryContainer, 14f, 0, 0));

        ImageView ivSim = new ImageView(this);
        int simIcPx = M3Ui.dp(this, 22);
        ivSim.setLayoutParams(new FrameLayout.LayoutParams(simIcPx, simIcPx, Gravity.CENTER));
        ivSim.setImageResource(R.drawable.ic_sim_card_24);
        ivSim.setImageTintList(ColorStateList.valueOf(palette.onSecondaryContainer));
        simIconBox.addView(ivSim);
        simHead.addView(simIconBox);

        LinearLayout simTitleCol = new LinearLayout(this);
        simTitleCol.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams stcLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        stcLp.rightMargin = M3Ui.dp(this, 8);
        simTitleCol.setLayoutParams(stcLp);

        TextView tvSimTitle = new TextView(this);
        tvSimTitle.setText("物理卡槽 2 (SIM2)");
        tvSimTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvSimTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        tvSimTitle.setTextColor(palette.onSurface);
        simTitleCol.addView(tvSimTitle);

        tvSim2Meta = new TextView(this);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        metaLp.topMargin = M3Ui.dp(this, 2);
        tvSim2Meta.setLayoutParams(metaLp);
        tvSim2Meta.setText("小米 LPA · 正在检测…");
        tvSim2Meta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvSim2Meta.setTextColor(palette.onSurfaceVariant);
        simTitleCol.addView(tvSim2Meta);
        simHead.addView(simTitleCol);

        // The status pill's text, colours and rounded background are all set later by
        // bindSim2Status, so only text size and padding are fixed here.
        tvSim2Badge = new TextView(this);
        tvSim2Badge.setText("检测中");
        tvSim2Badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvSim2Badge.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        tvSim2Badge.setPadding(M3Ui.dp(this, 11), M3Ui.dp(this, 5),
                M3Ui.dp(this, 11), M3Ui.dp(this, 5));
        simHead.addView(tvSim2Badge);
        simCard.addView(simHead);

        tvSim2Detail = new TextView(this);
        LinearLayout.LayoutParams detLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        detLp.topMargin = M3Ui.dp(this, 12);
        tvSim2Detail.setLayoutParams(detLp);
        tvSim2Detail.setText("正在通过 ISD-R 通道读取卡片状态…");
        tvSim2Detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvSim2Detail.setLineSpacing(M3Ui.dpf(this, 2.5f), 1.0f);
        tvSim2Detail.setTextColor(palette.onSurfaceVariant);
        simCard.addView(tvSim2Detail);

        // M3 2x2 环境诊断健康宫格
        LinearLayout gridRow1 = new LinearLayout(this);
        gridRow1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams gr1Lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        gr1Lp.topMargin = M3Ui.dp(this, 14);
        gridRow1.setLayoutParams(gr1Lp);
        // Each row gets one left tile and one right tile. The isLeft flag gives each tile 4 dp on
        // its inner side, which leaves an 8 dp gutter between them.
        tvBadgeMount = addHealthTile(gridRow1, "LPA 特权挂载", true);
        tvBadgePhoneHook = addHealthTile(gridRow1, "电话框架 Hook", false);
        simCard.addView(gridRow1);

        LinearLayout gridRow2 = new LinearLayout(this);
        gridRow2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams gr2Lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        gr2Lp.topMargin = M3Ui.dp(this, 8);
        gridRow2.setLayoutParams(gr2Lp);
        tvBadgeLpaHook = addHealthTile(gridRow2, "小米 LPA Hook", true);
        tvBadgeEuicc = addHealthTile(gridRow2, "系统 eUICC 服务", false);
        simCard.addView(gridRow2);

        // 打开小米原生 eSIM 管理页的主按钮
        btnManageEsim = M3Ui.createActionButton(this, palette, M3Ui.ButtonStyle.FILLED,
                R.drawable.ic_qr_code_scanner_24, "打开小米原生 eSIM 管理与写卡", 48,
                this::openNativeEsimManager);
        // The manage button is built enabled. bindDashboard then enables or disables it from the
        // report through M3Ui.setButtonEnabled.
        LinearLayout.LayoutParams manageLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        manageLp.topMargin = M3Ui.dp(this, 16);
        btnManageEsim.setLayoutParams(manageLp);
        simCard.addView(btnManageEsim);

        LinearLayout secBtnRow = new LinearLayout(this);
        secBtnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams sbrLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sbrLp.topMargin = M3Ui.dp(this, 10);
        secBtnRow.setLayoutParams(sbrLp);

        btnMobileNetwork = M3Ui.createActionButton(this, palette, M3Ui.ButtonStyle.TONAL,
                R.drawable.ic_settings_cell_24, "移动网络设置", 44, () -> {
                    try {
                        // Any failure to start the system network operator screen, such as no
                        // activity handling the action, ends in a snack rather than a crash.
                        startActivity(new Intent(android.provider.Settings.ACTION_NETWORK_OPERATOR_SETTINGS));
                    } catch (Throwable t) {
                        showSnack("无法打开系统移动网络设置");
                    }
                });
        LinearLayout.LayoutParams mnLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        mnLp.rightMargin = M3Ui.dp(this, 5);
        btnMobileNetwork.setLayoutParams(mnLp);
        secBtnRow.addView(btnMobileNetwork);

        btnLaunchTester = M3Ui.createActionButton(this, palette, M3Ui.ButtonStyle.TONAL,
                R.drawable.ic_science_24, "模拟写卡测试", 44, () -> {
                    try {
                        // getLaunchIntentForPackage returns null when the tester package is not
                        // installed or has no launcher entry. That case is told apart from a
                        // launch failure and points the user to the tester switch further down.
                        Intent launch = getPackageManager()
                                .getLaunchIntentForPackage("io.github.elteren.esimh4tester");
                        if (launch != null) {
                            startActivity(launch);
                        } else {
                            showSnack("独立测试应用当前已隐藏，可在下方开启「模拟写卡测试」工具");
                        }
                    } catch (Throwable t) {
                        showSnack("无法启动模拟写卡测试工具");
                    }
                });
        LinearLayout.LayoutParams ltLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        ltLp.leftMargin = M3Ui.dp(this, 5);
        btnLaunchTester.setLayoutParams(ltLp);
        secBtnRow.addView(btnLaunchTester);
        simCard.addView(secBtnRow);
        contentCol.addView(simCard);

        // ===== 4. 核心功能开关区块 =====
        contentCol.addView(M3Ui.createSectionHeader(this, palette, "核心功能开关 · 免 Root 实时生效"));

        // The four core rows live in one block; their listeners in setupSwitches talk to the
        // phone-process controller, not to root.
        rowSystemEsim = new M3Ui.SwitchRow(this, palette, R.drawable.ic_sync_alt_24,
                "开启系统 eSIM（同步卡槽 2）", "与移动网络页 eSIM 开关实时双向同步",
                24f, 6f, 2);
        contentCol.addView(rowSystemEsim.card);

        rowCarrierBridge = new M3Ui.SwitchRow(this, palette, R.drawable.ic_verified_user_24,
                "运营商 App 一键写卡授权桥接", "允许漫游与运营商应用调起小米原生写卡确认弹窗",
                6f, 6f, 2);
        contentCol.addView(rowCarrierBridge.card);

        rowLpaUriBridge = new M3Ui.SwitchRow(this, palette, R.drawable.ic_link_24,
                "接管 LPA:// 激活链接与扫码动作", "点击 LPA:1$ 链接自动拉起小米写卡页；关闭可交由其他工具处理",
                6f, 6f, 2);
        contentCol.addView(rowLpaUriBridge.card);

        rowRewriteText = new M3Ui.SwitchRow(this, palette, R.drawable.ic_translate_24,
                "系统设置 eSIM 提示文案修正", "将移动网络页“替换 SIM 卡 2”文案修正为实体卡同步说明",
                6f, 24f, 0);
        contentCol.addView(rowRewriteText.card);

        // ===== 5. 内核兼容与组件管理区块 =====
        contentCol.addView(M3Ui.createSectionHeader(this, palette, "内核兼容与组件管理 · 需 Root 授权"));

        // These two rows drive runRootSwitchAction, so each change runs the module script under
        // su.
        rowUmountGuard = new M3Ui.SwitchRow(this, palette, R.drawable.ic_shield_24,
                "SukiSU / KernelSU 挂载卸载免疫", "同步 /data/app 系统更新层，彻底免疫内核 umount 导致的写卡闪退",
                24f, 6f, 2);
        contentCol.addView(rowUmountGuard.card);

        rowTesterApp = new M3Ui.SwitchRow(this, palette, R.drawable.ic_science_24,
                "桌面保留「模拟写卡测试」工具", "控制是否在桌面显示零风险一键写卡测试应用图标",
                6f, 24f, 0);
        contentCol.addView(rowTesterApp.card);

        // 底部快捷入口：重新识别卡槽与诊断报告
        LinearLayout footerRow = new LinearLayout(this);
        footerRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams frLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        frLp.topMargin = M3Ui.dp(this, 16);
        footerRow.setLayoutParams(frLp);

        // Both footer buttons reuse the same handlers as the top-bar diagnostics icon and the
        // reprobe flow.
        LinearLayout btnReprobe = M3Ui.createActionButton(this, palette, M3Ui.ButtonStyle.OUTLINED,
                R.drawable.ic_refresh_24, "重新识别卡槽 2", 42, this::triggerReprobeSim2);
        LinearLayout.LayoutParams rpLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        rpLp.rightMargin = M3Ui.dp(this, 5);
        btnReprobe.setLayoutParams(rpLp);
        footerRow.addView(btnReprobe);

        LinearLayout btnShowDiag = M3Ui.createActionButton(this, palette, M3Ui.ButtonStyle.OUTLINED,
                R.drawable.ic_terminal_24, "查看诊断报告", 42, this::showDiagnosticsDialog);
        LinearLayout.LayoutParams sdLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        sdLp.leftMargin = M3Ui.dp(this, 5);
        btnShowDiag.setLayoutParams(sdLp);
        footerRow.addView(btnShowDiag);
        contentCol.addView(footerRow);

        scrollView.addView(contentCol);
        mainCol.addView(scrollView);
        rootOverlay.addView(mainCol);

        // The snack is a plain TextView added to the FrameLayout root after the main column, so it
        // draws on top. It starts GONE, and showSnack animates it in.
        snackView = new TextView(this);
        FrameLayout.LayoutParams snackLp = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        snackLp.leftMargin = M3Ui.dp(this, 18);
        snackLp.rightMargin = M3Ui.dp(this, 18);
        snackLp.bottomMargin = M3Ui.dp(this, 24);
        snackView.setLayoutParams(snackLp);
        snackView.setPadding(M3Ui.dp(this, 16), M3Ui.dp(this, 13),
                M3Ui.dp(this, 16), M3Ui.dp(this, 13));
        snackView.setBackground(M3Ui.roundedRect(this, palette.inverseSurface, 14f, 0, 0));
        snackView.setTextColor(palette.inverseOnSurface);
        snackView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        snackView.setElevation(M3Ui.dpf(this, 6.0f));
        snackView.setVisibility(View.GONE);
        // Adding the snack last matters: FrameLayout draws children in order, and an earlier add
        // would leave the snack hidden under the content.
        rootOverlay.addView(snackView);

        // Base paddings are captured once, so that each insets pass recomputes from them rather
        // than adding the insets on top of an earlier pass.
        int baseSide = M3Ui.dp(this, 16), baseBottom = M3Ui.dp(this, 28);
        int topBarPadSide = M3Ui.dp(this, 18), topBarPadVert = M3Ui.dp(this, 12);

        rootOverlay.setOnApplyWindowInsetsListener((v, insets) -> {
            // Only the system bar insets are read, so the top bar clears the status bar and the
            // content and snack clear the navigation bar.
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            // Top padding becomes status bar height plus 12 dp. For example, a 24 dp status bar
            // gives 36 dp. The bottom keeps the plain 12 dp because the top bar never touches the
            // navigation bar.
            topBar.setPadding(bars.left + topBarPadSide, bars.top + topBarPadVert,
                    bars.right + topBarPadSide, topBarPadVert);
            // Bottom padding is the navigation bar inset plus 28 dp, so the last card can scroll
            // fully above the navigation bar.
            scrollView.setPadding(bars.left + baseSide, M3Ui.dp(this, 4),
                    bars.right + baseSide, bars.bottom + baseBottom);
            FrameLayout.LayoutParams slp = (FrameLayout.LayoutParams) snackView.getLayoutParams();
            // The snack sits 20 dp above the navigation bar. This replaces the 24 dp margin set at
            // construction time.
            slp.bottomMargin = M3Ui.dp(this, 20) + bars.bottom;
            snackView.setLayoutParams(slp);
            // Returning CONSUMED stops the insets from reaching child views, so the padding is
            // applied only once, here.
            return WindowInsets.CONSUMED;
        });

        return rootOverlay;
    }

    /**
     * Adds one equal-width tile, a small label over a value line, to the given row. It returns the
     * value TextView so that setHealthTile can later write the status mark, text and colour into
     * it.
     */
    private TextView addHealthTile(LinearLayout parentRow, String label, boolean isLeft) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f);
        // The tile weight is 1 with width 0, so two tiles in a row split the width evenly apart
        // from the 4 dp inner margin.
        if (isLeft) {
            lp.rightMargin = M3Ui.dp(this, 4);
        } else {
            lp.leftMargin = M3Ui.dp(this, 4);
        }
        tile.setLayoutParams(lp);
        int padH = M3Ui.dp(this, 12), padV = M3Ui.dp(this, 10);
        tile.setPadding(padH, padV, padH, padV);
        tile.setBackground(M3Ui.roundedRect(this, palette.tileBg, 14f, 0, 0));

        TextView tvLabel = new TextView(this);
        tvLabel.setText(label);
        tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        tvLabel.setTextColor(palette.onSurfaceVariant);
        tile.addView(tvLabel);

        TextView tvVal = new TextView(this);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        vlp.topMargin = M3Ui.dp(this, 3);
        tvVal.setLayoutParams(vlp);
        tvVal.setText("○ 检测中");
        tvVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvVal.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        tvVal.setTextColor(palette.onSurface);
        tile.addView(tvVal);

        parentRow.addView(tile);
        // Only the value view is returned; the label is fixed and never updated.
        return tvVal;
    }

    // ---------------- 原生 eSIM 管理入口 ----------------

    private void openNativeEsimManager() {
        // With no report yet, all checks are skipped and the profile list is opened directly.
        if (lastReport != null) {
            // A missing key defaults to true here, unlike in bindDashboard, so a report without
            // the field does not block the user.
            if (!lastReport.optBoolean("moduleActive", true)) {
                showSnack("请先开启上方「实体 eSIM 桥接」总开关");
                return;
            }
            if (!lastReport.optBoolean("lpaPrivMounted", true)) {
                showSnack("小米 LPA 特权目录尚未挂载生效，请检查元模块并重启");
                return;
            }
            // Card type 0 blocks the launch; 1 can still be stopped by the eSIM switch check
            // below; -1 (missing or unknown) falls through to the launch.
            int cardType = lastReport.optInt("cardType", -1);
            if (cardType == 0) {
                showSnack("卡槽 2 当前未插入实体 eSIM 卡（普通卡安全隔离保护中）");
                return;
            }
            // A missing esimSwitch is treated as 1 (on), so only an explicit 0 triggers the enable
            // dialog.
            int esimSwitch = lastReport.optInt("esimSwitch", 1); // 缺省视为已开启
            // 系统 eSIM 已关闭且卡槽 2 识别为实体卡时，提示一键开启
            if (cardType == 1 && esimSwitch == 0) {
                // With card type 1 and the switch at 0, a confirm dialog is shown instead of
                // launching. Confirming asks the phone controller to enable eSIM and opens the
                // list only if that call reports ok.
                M3Ui.showM3Dialog(this, palette, "系统 eSIM 开关当前已关闭",
                        "进入小米原生 eSIM 管理页需要先唤醒激活卡槽 2 中的实体 eSIM 卡。\n\n是否立即开启系统 eSIM 并打开管理页面？",
                        false, "开启并打开", () -> {
                            setBusy(true);
                            // The controller call runs on the shared worker, so it waits behind
                            // any refresh or shell command already queued.
                            IO_EXEC.execute(() -> {
                                Bundle extras = new Bundle();
                                extras.putBoolean("enabled", true);
                                Bundle res = ProbeInspector.callPhoneCtrl(this, "set_esim_state", extras);
                                // A null result bundle or a missing "ok" key both count as
                                // failure.
                                boolean ok = res != null && res.getBoolean("ok", false);
                                runOnUiThread(() -> {
                                    setBusy(false);
                                    if (ok) {
                                        // The refresh is only queued; the launch below does not
                                        // wait for it, so the manager opens before the dashboard
                                        // updates.
                                        refreshDashboard();
                                        launchMiuiEsimProfileList();
                                    } else {
                                        showSnack("唤醒卡槽 2 失败：请确认电话框架 Hook 已激活");
                                    }
                                });
                            });
                        }, "取消");
                // Returning here keeps the launch after the dialog, or leaves it out if the dialog
                // is dismissed.
                return;
            }
        }
        launchMiuiEsimProfileList();
    }

    /**
     * Tries an explicit component start of the vendor eUICC profile list first. If startActivity
     * throws, it asks the phone controller's "open_esim_manager" action to open it instead.
     */
    private void launchMiuiEsimProfileList() {
        // 优先直接拉起小米官方 ProfileListActivity
        try {
            Intent direct = new Intent();
            direct.setComponent(new ComponentName("com.miui.euicc",
                    "com.miui.euicc.ui.main.ProfileListActivity"));
            // NEW_TASK puts the profile list in its own task. CLEAR_TOP removes anything above an
            // existing instance of it in that task.
            direct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Returning on success means the fallback below runs only when startActivity threw.
            startActivity(direct);
            return;
        } catch (Throwable primaryErr) {
            // Falling through with a warning log, not an error, lets the controller path try the
            // same screen.
            Log.w(TAG, "Direct ProfileListActivity launch failed, trying phone dispatcher", primaryErr);
        }

        // 回退走电话框架 dispatcher
        IO_EXEC.execute(() -> {
            // Null extras are passed on purpose; this action takes no parameters.
            Bundle res = ProbeInspector.callPhoneCtrl(this, "open_esim_manager", null);
            boolean ok = res != null && res.getBoolean("ok", false);
            // Success needs no feedback because the other app comes to the front; only failures
            // produce a snack.
            if (!ok) {
                // The controller's "error" string is appended in parentheses when present. For
                // example, error "x" gives the base message followed by " (x)". An empty or
                // missing error leaves the base message alone.
                String err = res != null ? res.getString("error", "") : "";
                runOnUiThread(() -> showSnack("无法拉起小米 eSIM 管理页"
                        + (err.isEmpty() ? "" : " (" + err + ")")));
            }
        });
    }

    // ---------------- 重新探测 ----------------

    private void triggerReprobeSim2() {
        // Shows the busy bar for the whole reprobe; it is cleared on the UI thread once the call
        // and the pause are over.
        setBusy(true);
        IO_EXEC.execute(() -> {
            // The result is read only after the pause, on the UI thread, to choose the snack text.
            Bundle res = ProbeInspector.callPhoneCtrl(this, "reprobe", null);
            // The worker sleeps half a second before the follow-up refresh is queued. Because the
            // worker is single-threaded, every task queued behind it waits too.
            try { Thread.sleep(500L); } catch (InterruptedException ignored) {}
            runOnUiThread(() -> {
                setBusy(false);
                boolean ok = res != null && res.getBoolean("ok", false);
                // Any non-ok result, including a null bundle, is reported as the module or phone
                // hook not being ready.
                showSnack(ok ? "已触发卡槽 2 重新检测" : "请先启用模块并激活电话框架 Hook");
                // The refresh runs whatever the result, so the status card always reflects the
                // latest state after a reprobe.
                refreshDashboard();
            });
        });
    }

    // ---------------- 交互逻辑 ----------------

    private void bindRowClick(M3Ui.SwitchRow row, String disabledHint) {
        // Makes the whole row card a tap target. An enabled switch is flipped as if the user had
        // toggled it, so its change listener runs. A disabled switch shows the row's hint instead.
        row.card.setOnClickListener(v -> {
            if (row.toggle.isEnabled()) {
                row.toggle.performUserToggle();
            } else if (disabledHint != null) {
                showSnack(disabledHint);
            }
        });
    }

    /**
     * Attaches every click and change listener. It must run after buildContentView, because it
     * reads the row and switch fields created there.
     */
    private void setupSwitches() {
        // Tapping anywhere on the hero card flips the master switch, but only while that switch is
        // enabled.
        cardMasterHero.setOnClickListener(v -> {
            if (switchMasterMode.isEnabled()) switchMasterMode.performUserToggle();
        });

        bindRowClick(rowSystemEsim,
                "需启用桥接模块且卡槽 2 识别为实体 eSIM 卡后可切换");
        bindRowClick(rowCarrierBridge,
                "请先启用桥接服务并确认电话框架 Hook 已生效");
        // The LPA link row passes no hint; bindDashboard always keeps that row enabled, so the
        // hint would never show.
        bindRowClick(rowLpaUriBridge, null);
        bindRowClick(rowRewriteText,
                "请先启用桥接服务并确认电话框架 Hook 已生效");
        bindRowClick(rowUmountGuard,
                "需 LPA 系统特权挂载生效后方可切换双层驻留保护");
        // The tester row's hint names the master switch because bindDashboard enables this row
        // only when the module is active.
        bindRowClick(rowTesterApp, "请先开启上方主桥接服务开关");

        // ---- 主开关（通过 Root 调用 action.sh） ----
        switchMasterMode.setOnCheckedChangeListener((btn, isChecked) -> {
            // Each listener checks bindingUi first, so the setChecked calls in bindDashboard and
            // setSwitchSilently never start an action.
            if (bindingUi) return;
            // No owner row is passed, because the master switch has no row icon to retint on
            // revert. The script gets a single "on" or "off" argument.
            runRootSwitchAction(switchMasterMode, null, isChecked, new String[]{isChecked ? "on" : "off"}, output -> {
                // The script output is searched for RESULT= markers in this order, and the first
                // match wins. Output with no known marker still counts as success and gets a
                // generic snack.
                if (output.contains("RESULT=MISSING_METAMODULE")) {
                    showInfoDialog("缺少系统挂载元模块",
                            "检测到当前 KernelSU / SukiSU 环境尚未启用系统挂载元模块。\n\n请先安装并启用 Hybrid Mount 或 meta-overlayfs（澎湃 OS 4 原厂多层 Overlay 分区不建议使用 Magic Mount-rs），"
                                    + "重启手机后再开启本开关。");
                } else if (output.contains("RESULT=NEED_REBOOT")) {
                    showInfoDialog("已切换为开启（需重启生效）",
                            "模块配置已设为开启状态。请重启手机，由系统挂载小米原生 LPA 特权声明后即可使用。");
                } else if (output.contains("RESULT=ACTIVE_NOW")) {
                    showSnack("实体 eSIM 桥接服务已即时开启");
                } else if (output.contains("RESULT=OFF_APPLIED")) {
                    showInfoDialog("已关闭桥接服务",
                            "已还原系统设置与卡槽 2 状态并清理更新层。重启手机后彻底卸载系统底层能力声明。");
                } else {
                    showSnack(isChecked ? "已执行开启指令" : "已执行关闭指令");
                }
                // Refreshes after every successful script run, whatever the marker, so the hero
                // card and rows pick up the new module state.
                refreshDashboard();
            });
        });

        // ---- 立即与卡槽 2 同步 ----
        rowSystemEsim.toggle.setOnCheckedChangeListener((btn, isChecked) -> {
            if (bindingUi) return;
            // The icon is retinted at once, before the controller answers, so the row looks
            // switched while the call is in flight.
            rowSystemEsim.refreshIconTint(isChecked);
            setBusy(true);
            // Disabling the toggle stops a second change while the first call is pending; it is
            // re-enabled below on both outcomes.
            rowSystemEsim.toggle.setEnabled(false);
            IO_EXEC.execute(() -> {
                Bundle extras = new Bundle();
                extras.putBoolean("enabled", isChecked);
                // Sends the new state in the "enabled" extra to the controller's "set_esim_state"
                // action on the worker thread.
                Bundle res = ProbeInspector.callPhoneCtrl(this, "set_esim_state", extras);
                boolean ok = res != null && res.getBoolean("ok", false);
                runOnUiThread(() -> {
                    setBusy(false);
                    rowSystemEsim.toggle.setEnabled(true);
                    if (!ok) {
                        // On failure the switch goes back to its previous value without firing
                        // this listener again, and the icon tint is reverted with it.
                        setSwitchSilently(rowSystemEsim.toggle, rowSystemEsim, !isChecked);
                        showSnack("切换未成功：请确认卡槽 2 已插入实体 eSIM 卡且电话 Hook 正常");
                    } else {
                        showSnack(isChecked ? "系统 eSIM 与卡槽 2 已同步开启" : "系统 eSIM 与卡槽 2 已同步停用");
                        refreshDashboard();
                    }
                });
            });
        });

        // ---- 第三方运营商授权 (Pref: xiaomi_esim_h4_carrier_bridge) ----
        rowCarrierBridge.toggle.setOnCheckedChangeListener((btn, isChecked) -> {
            if (bindingUi) return;
            rowCarrierBridge.refreshIconTint(isChecked);
            // Writes one named boolean preference through the phone controller; updatePhonePref
            // handles revert and snack.
            updatePhonePref(rowCarrierBridge, CardTypeGuard.KEY_CARRIER_BRIDGE, isChecked,
                    isChecked ? "已开启第三方运营商一键写卡授权桥接" : "已关闭第三方运营商一键写卡授权桥接");
        });

        // ---- LPA:// 接管 (PackageManager: LpaBridgeActivity + Pref: xiaomi_esim_h4_lpa_uri_bridge) ----
        rowLpaUriBridge.toggle.setOnCheckedChangeListener((btn, isChecked) -> {
            if (bindingUi) return;
            rowLpaUriBridge.refreshIconTint(isChecked);
            // 即时更改组件启用状态
            try {
                // Enabling or disabling this app's own link-handling activity needs no root, so it
                // is done straight away on the main thread.
                ComponentName comp = new ComponentName(this, LpaBridgeActivity.class);
                // DONT_KILL_APP keeps this process running after its own component state changes.
                getPackageManager().setComponentEnabledSetting(comp,
                        isChecked ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                  : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        android.content.pm.PackageManager.DONT_KILL_APP);
            } catch (Throwable e) {
                // If the component change throws, the switch is reverted silently and the
                // preference write below is skipped.
                setSwitchSilently(rowLpaUriBridge.toggle, rowLpaUriBridge, !isChecked);
                showSnack("组件状态修改失败：" + e.getClass().getSimpleName());
                return;
            }
            // 同步到电话 Hook Prefs
            IO_EXEC.execute(() -> {
                // The preference is written after the component change succeeds; its result bundle
                // is ignored, so the success snack always shows.
                Bundle extras = new Bundle();
                extras.putString("key", CardTypeGuard.KEY_LPA_URI_BRIDGE);
                extras.putBoolean("enabled", isChecked);
                ProbeInspector.callPhoneCtrl(this, "set_pref", extras);
                runOnUiThread(() -> {
                    showSnack(isChecked ? "已开启 LPA:// 激活码链接与扫码动作接管" : "已释放 LPA:// 链接接管（可交由其他写卡工具处理）");
                    refreshDashboard();
                });
            });
        });

        // ---- 提示文案修正 (Pref: xiaomi_esim_h4_rewrite_text) ----
        rowRewriteText.toggle.setOnCheckedChangeListener((btn, isChecked) -> {
            // Uses the same preference path as the carrier bridge row, with a different key.
            if (bindingUi) return;
            rowRewriteText.refreshIconTint(isChecked);
            updatePhonePref(rowRewriteText, CardTypeGuard.KEY_REWRITE_TEXT, isChecked,
                    isChecked ? "已开启系统设置提示文案修正" : "已恢复系统原始 eSIM 提示文案");
        });

        // ---- SukiSU / KernelSU 免疫卸载 ----
        rowUmountGuard.toggle.setOnCheckedChangeListener((btn, isChecked) -> {
            if (bindingUi) return;
            rowUmountGuard.refreshIconTint(isChecked);
            // Passes the row so that a failed run reverts its icon tint as well as the switch.
            runRootSwitchAction(rowUmountGuard.toggle, rowUmountGuard, isChecked, new String[]{"umount_guard", isChecked ? "on" : "off"}, output -> {
                showSnack(isChecked ? "已开启内核 umount 卸载免疫（系统更新层已同步）" : "已剥离 /data/app 更新层，回退至纯 Overlay 挂载");
                refreshDashboard();
            });
        });

        // ---- 模拟写卡测试工具桌面图标 ----
        rowTesterApp.toggle.setOnCheckedChangeListener((btn, isChecked) -> {
            if (bindingUi) return;
            rowTesterApp.refreshIconTint(isChecked);
            // The script's output is not inspected here; any zero exit code shows the fixed
            // success snack.
            runRootSwitchAction(rowTesterApp.toggle, rowTesterApp, isChecked, new String[]{"tester", isChecked ? "on" : "off"}, output -> {
                showSnack(isChecked ? "已在桌面恢复安装「eSIM 模拟写卡测试」工具" : "已卸载隐藏独立测试工具图标");
                refreshDashboard();
            });
        });
    }

    /** 即时将设置项写入电话常驻 Hook，免 Root 即时生效 */
    private void updatePhonePref(M3Ui.SwitchRow row, String key, boolean isChecked, String okMsg) {
        // Writes the preference on the worker thread. A failed or null result reverts the switch
        // and its icon silently, while success refreshes the dashboard. No busy bar is shown, and
        // the switch stays enabled during the call.
        IO_EXEC.execute(() -> {
            Bundle extras = new Bundle();
            extras.putString("key", key);
            extras.putBoolean("enabled", isChecked);
            Bundle res = ProbeInspector.callPhoneCtrl(this, "set_pref", extras);
            boolean ok = res != null && res.getBoolean("ok", false);
            runOnUiThread(() -> {
                if (!ok) {
                    setSwitchSilently(row.toggle, row, !isChecked);
                    showSnack("无法保存设置：请确认模块已开启且 LSPosed 电话框架作用域已生效");
                } else {
                    showSnack(okMsg);
                    refreshDashboard();
                }
            });
        });
    }

    /** 通用 Root Shell 异步指令调度器 */
    private void runRootSwitchAction(M3Ui.M3Switch sw, M3Ui.SwitchRow ownerRow, boolean desiredState, String[] args, ActionCallback callback) {
        // Starts the busy bar and locks the switch until the command finishes. Both are undone on
        // the UI thread whatever the outcome.
        setBusy(true);
        sw.setEnabled(false);
        IO_EXEC.execute(() -> {
            // Builds a single command line from the script path and the fixed arguments. For
            // example, {"tester","on"} becomes "sh <script> tester on", which is handed to su -c
            // as one string.
            StringBuilder cmd = new StringBuilder("sh ").append(ACTION_SCRIPT);
            for (String arg : args) cmd.append(' ').append(arg);

            boolean rootOk = false;
            String outText = "";
            try {
                // stderr is merged into stdout, so the RESULT markers and any error text arrive in
                // one stream.
                Process p = new ProcessBuilder("su", "-c", cmd.toString())
                        .redirectErrorStream(true).start();
                // Waits at most 25 seconds. Output is read and the exit code checked only after
                // the process has ended within that time.
                if (p.waitFor(25, TimeUnit.SECONDS)) {
                    byte[] out = p.getInputStream().readAllBytes();
                    outText = new String(out, StandardCharsets.UTF_8);
                    // Success means a zero exit code only; output text alone never makes a run
                    // succeed.
                    rootOk = p.exitValue() == 0;
                    // destroy() also closes the child's stdin and stdout pipes.
                    p.destroy();
                } else {
                    // On timeout the process is killed and rootOk stays false, so the run is
                    // treated as failed.
                    p.destroyForcibly();
                }
            } catch (Throwable ignored) {}

            // Copies into final locals so the UI-thread lambda can capture them.
            final boolean success = rootOk;
            final String finalOut = outText;
            runOnUiThread(() -> {
                setBusy(false);
                sw.setEnabled(true);
                if (!success) {
                    // Every failure path (denied su, non-zero exit, timeout or exception) reverts
                    // the switch and shows the root permission dialog.
                    setSwitchSilently(sw, ownerRow, !desiredState);
                    showRootPermissionDialog();
                } else {
                    // The callback runs on the UI thread and only after success, so it can update
                    // views and show dialogs directly.
                    callback.onSuccess(finalOut);
                }
            });
        });
    }

    /**
     * Success-only continuation for runRootSwitchAction, given the script's combined output.
     */
    private interface ActionCallback { void onSuccess(String output); }

    /**
     * Uses a single dismiss button and no positive action, so the dialog only informs.
     */
    private void showRootPermissionDialog() {
        M3Ui.showM3Dialog(this, palette, "需要授予 Root 控制权限",
                "修改底层模块总开关或内核挂载策略需要 Root 权限。\n\n请在 KernelSU / SukiSU Ultra / Magisk / APatch 的「超级用户」列表中为「HYPEROS4实体ESIM桥接」开启 Root 授权后再操作。\n\n（注：上方 4 项日常核心功能开关无需 Root 授权即可实时生效。）",
                false, null, null, "我知道了");
    }

    private void showInfoDialog(String title, String message) {
        M3Ui.showM3Dialog(this, palette, title, message, false, null, null, "确定");
    }

    /**
     * Shows the last report, or runs a fresh inspection on the worker when no refresh has
     * succeeded yet. The report is pretty-printed with two-space indentation, and a copy action
     * puts that exact text on the clipboard.
     */
    private void showDiagnosticsDialog() {
        final JSONObject cached = lastReport;
        Runnable show = () -> {
            String pretty;
            try {
                // Any inspection or JSON parse failure is caught and its message is shown in place
                // of the report.
                JSONObject obj = cached != null ? cached
                        : new JSONObject(ProbeInspector.inspect(this));
                pretty = obj.toString(2);
            } catch (Throwable t) {
                pretty = "诊断数据读取失败：" + t.getMessage();
            }
            final String reportText = pretty;
            // Runs at once on the UI thread, or is posted there from the worker.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // The copy action captures the same string that the dialog displays, so what is
                // copied always matches what was shown.
                M3Ui.showM3Dialog(this, palette, "底层脱敏诊断报告", reportText, true, "复制报告", () -> {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // When no clipboard service is returned, nothing is copied and no snack appears.
                    if (cm != null) {
                        cm.setPrimaryClip(ClipData.newPlainText("EsimH4Diagnostics", reportText));
                        showSnack("脱敏诊断报告已复制到剪贴板");
                    }
                }, "关闭");
            });
        };
        // A cached report shows at once; only a fresh inspection goes to the worker.
        if (cached != null) show.run(); else IO_EXEC.execute(show);
    }

    /**
     * Busy state is a plain on/off, not a count: any call with false hides the bar, even when
     * another operation started later is still running.
     */
    private void setBusy(boolean busy) {
        // Guards calls made before buildContentView has created the bar.
        if (progressBar == null) return;
        if (busy) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startAnimation();
        } else {
            progressBar.stopAnimation();
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets a switch and its row icon without firing listeners. The caller's bindingUi value is
     * saved and restored rather than cleared, so a call made during bindDashboard does not end its
     * guard early.
     */
    private void setSwitchSilently(M3Ui.M3Switch sw, M3Ui.SwitchRow ownerRow, boolean checked) {
        boolean prev = bindingUi;
        bindingUi = true;
        try {
            // ownerRow may be null, as for the master switch; then only the switch itself changes.
            sw.setChecked(checked, true);
            if (ownerRow != null) ownerRow.refreshIconTint(checked);
        } finally {
            bindingUi = prev;
        }
    }

    private void showSnack(String msg) {
        // Skips the snack when views are missing or the activity is closing, so no animation
        // starts on a dying window.
        if (snackView == null || isFinishing() || isDestroyed()) return;
        // Cancels the previous hide so that each new message gets its full 2.6 seconds on screen.
        if (hideSnackTask != null) uiHandler.removeCallbacks(hideSnackTask);
        snackView.setText(msg);
        // Only a hidden snack starts from transparent and 14 dp low. A snack already visible just
        // swaps its text and settles back to full opacity in place.
        if (snackView.getVisibility() != View.VISIBLE) {
            snackView.setAlpha(0f);
            snackView.setTranslationY(M3Ui.dpf(this, 14));
            snackView.setVisibility(View.VISIBLE);
        }
        snackView.animate().alpha(1f).translationY(0f).setDuration(180)
                .setInterpolator(M3Ui.M3_STANDARD_EASING).start();
        // The hide fades out while moving 10 dp down over 160 ms, then sets the view GONE so it
        // stops taking touches.
        hideSnackTask = () -> snackView.animate().alpha(0f)
                .translationY(M3Ui.dpf(this, 10)).setDuration(160)
                .withEndAction(() -> snackView.setVisibility(View.GONE)).start();
        // The hide starts 2600 ms after the latest message.
        uiHandler.postDelayed(hideSnackTask, 2600);
    }

    // =====================================================================
    //  数据刷新
    // =====================================================================

    private void refreshDashboard() {
        // compareAndSet lets only one refresh run at a time; a call made while one is in flight is
        // dropped, not queued.
        if (!refreshing.compareAndSet(false, true)) return;
        setBusy(true);
        IO_EXEC.execute(() -> {
            try {
                // The inspection runs on the worker thread; the static inspect below forwards it
                // to ProbeInspector.
                String json = inspect(this);
                // The whole report is logged at info level on every refresh.
                Log.i(TAG, json);
                JSONObject report = new JSONObject(json);
                runOnUiThread(() -> {
                    // The bind is skipped if the activity began closing while the inspection ran.
                    if (isFinishing() || isDestroyed()) return;
                    // lastReport is replaced only on a successful parse, so a failed refresh
                    // leaves the previous report in use.
                    lastReport = report;
                    bindDashboard(report);
                });
            } catch (Throwable t) {
                Log.e(TAG, "inspect failed", t);
            } finally {
                // The flag is cleared in finally, so a failed inspection does not block later
                // refreshes.
                refreshing.set(false);
                // Posted after the bind runnable, so on the main thread the data is bound before
                // the busy bar is hidden.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) setBusy(false); });
            }
        });
    }

    /**
     * Maps one report onto every view under the bindingUi guard, so no switch listener fires. Most
     * booleans default to false and integers to -1 here, so a missing field reads as "not ready".
     * The three preference flags default to true.
     */
    private void bindDashboard(JSONObject r) {
        bindingUi = true;
        try {
            // "feature" and "enabled" are the report's eUICC fields; they feed only the eUICC
            // tile.
            boolean moduleActive = r.optBoolean("moduleActive", false);
            boolean lpaPrivMounted = r.optBoolean("lpaPrivMounted", false);
            boolean lpaUpdatedSys = r.optBoolean("lpaUpdatedSystemApp", false);
            boolean phoneHook = r.optBoolean("phoneHookActive", false);
            boolean lpaHook = r.optBoolean("lpaHookActive", false);
            boolean hasFeature = r.optBoolean("feature", false);
            boolean euiccEnabled = r.optBoolean("enabled", false);
            boolean testerInstalled = r.optBoolean("testerInstalled", false);

            int cardType = r.optInt("cardType", -1);
            int esimSwitch = r.optInt("esimSwitch", -1);
            int sim2State = r.optInt("sim2SimState", 0);
            int defaultCardId = r.optInt("defaultCardId", -1);
            boolean hasActiveSub = r.optBoolean("sim2HasActiveSub", false);
            String carrierName = r.optString("sim2CarrierName", "");
            String lpaVer = r.optString("lpaVersion", "未安装");
            boolean realEid = r.optBoolean("realEidPresent", false);
            // These three preference flags default to true when absent, matching the rows'
            // switched-on look.
            boolean carrierBridge = r.optBoolean("carrierBridgeEnabled", true);
            boolean lpaUriBridge = r.optBoolean("lpaUriBridgeEnabled", true);
            boolean rewriteText = r.optBoolean("rewriteTextEnabled", true);

            // The master switch always mirrors moduleActive; the false argument is passed straight
            // to M3Ui.M3Switch.setChecked.
            switchMasterMode.setChecked(moduleActive, false);
            // Healthy means mount and phone hook only; the LPA hook result affects its tile but
            // not the hero colours.
            boolean allHealthy = lpaPrivMounted && phoneHook;
            styleHeroCard(moduleActive, allHealthy);

            // Hero text follows a fixed priority: module off, then mount missing, then phone hook
            // missing, then running. Only the first failing condition is shown.
            if (!moduleActive) {
                tvHeroTitle.setText("实体 eSIM 桥接已关闭");
                tvHeroSubtitle.setText("点击右侧开关启用底层桥接服务");
            } else if (!lpaPrivMounted) {
                tvHeroTitle.setText("桥接已开启 · 等待系统挂载");
                tvHeroSubtitle.setText("小米 LPA 特权目录尚未挂载生效，请查看下方提示");
            } else if (!phoneHook) {
                tvHeroTitle.setText("桥接已开启 · 等待 LSPosed 激活");
                tvHeroSubtitle.setText("请在 LSPosed 中确认勾选电话服务与小米 eSIM 并重启");
            } else {
                tvHeroTitle.setText("实体 eSIM 桥接运行中");
                tvHeroSubtitle.setText(cardType == 1
                        ? "底层特权与双通道通信已就绪 · 卡槽 2 已接管"
                        : "底层特权与框架已就绪 · 等待卡槽 2 插入实体 eSIM");
            }

            // 状态告警提示
            if (moduleActive && !lpaPrivMounted) {
                // The banner uses the same priority as the hero but appears only while the module
                // is on; with the module off it is hidden.
                cardAlertBanner.setVisibility(View.VISIBLE);
                tvAlertMessage.setText("LPA 系统特权挂载未生效：KernelSU / SukiSU 用户请确认已安装并启用 Hybrid Mount 或 meta-overlayfs 元模块（澎湃 OS 4 原厂多层 Overlay 分区不建议使用 Magic Mount-rs），重启手机后生效。");
            } else if (moduleActive && !phoneHook) {
                cardAlertBanner.setVisibility(View.VISIBLE);
                tvAlertMessage.setText("未检测到电话框架 Hook 响应：请在 LSPosed 管理器中启用「HYPEROS4实体ESIM桥接」，勾选作用域 com.android.phone 与 com.miui.euicc 后重启手机。");
            } else {
                cardAlertBanner.setVisibility(View.GONE);
            }

            // The tag prefers the real-EID flag, then card type 1, then an unidentified label. For
            // example, realEid false with cardType 1 gives the ISD-R tag.
            String eidTag = realEid ? "EID 已校验" : (cardType == 1 ? "ISD-R 已校验" : "待识别卡片");
            // The slot ID part appears only for a non-negative defaultCardId, so the default of -1
            // leaves it out.
            tvSim2Meta.setText("小米 LPA " + lpaVer + (defaultCardId >= 0 ? " · 卡槽 ID: " + defaultCardId : "") + " · " + eidTag);
            // The status pill and detail text come from their own decision tree in bindSim2Status.
            bindSim2Status(cardType, esimSwitch, sim2State, hasActiveSub, carrierName, lpaPrivMounted, moduleActive);

            // The last argument mutes the tile: with the module off, a failing tile turns grey
            // instead of red. The phone hook tile passes false, so it turns red whenever the hook
            // is missing.
            setHealthTile(tvBadgeMount, lpaPrivMounted,
                    lpaPrivMounted ? "已生效" : "未挂载", !moduleActive);
            setHealthTile(tvBadgePhoneHook, phoneHook,
                    phoneHook ? "已激活" : "未生效", false);
            setHealthTile(tvBadgeLpaHook, lpaHook,
                    lpaHook ? "已激活" : (lpaPrivMounted ? "待检查" : "未挂载"), !moduleActive);
            // The tile counts as ok only when the feature is declared and also enabled. With
            // enabled true but no feature, it shows a hollow dot with the "enabled" text in the
            // failure colour.
            setHealthTile(tvBadgeEuicc, hasFeature && euiccEnabled,
                    euiccEnabled ? "已启用" : (hasFeature ? "待启用" : "未声明"), !moduleActive);

            // 主按钮可用状态
            M3Ui.setButtonEnabled(btnManageEsim, moduleActive && lpaPrivMounted && cardType != 0);
            // The tester button stays tappable when the tester is not installed; it is only
            // dimmed, and the click handler then explains.
            btnLaunchTester.setAlpha(testerInstalled ? 1.0f : 0.65f);

            // 开关状态更新（bindingUi 期间不触发回调）
            boolean canToggleEsim = moduleActive && lpaPrivMounted && phoneHook && cardType == 1;
            // The subtitle gives the reason the row is in its state, in the same order as the
            // enable rule: module, then card type.
            String subEsim;
            if (!moduleActive) {
                subEsim = "桥接服务关闭中 · 开启模块后可同步控制卡槽 2";
            } else if (cardType == 1) {
                subEsim = esimSwitch == 1 ? "已开启 · 与系统移动网络 eSIM 开关实时双向同步"
                        : "已关闭 · 点击立即唤醒激活卡槽 2 中的实体 eSIM 卡";
            } else if (cardType == 0) {
                subEsim = "安全隔离生效 · 卡槽 2 未插卡或为普通物理 SIM 卡";
            } else {
                subEsim = "正在识别卡槽 2 卡片类型，请稍候…";
            }
            // The switch is on only for card type 1 with switch value exactly 1, so an unknown
            // switch of -1 shows as off. The row is enabled only when module, mount and phone hook
            // are all ready and the card type is 1.
            rowSystemEsim.setRowState(cardType == 1 && esimSwitch == 1, canToggleEsim, subEsim);

            // 第三方运营商桥接
            boolean canUpdatePhonePrefs = moduleActive && phoneHook;
            // Carrier and text rows need the module and the phone hook, because their changes go
            // through the phone-process controller.
            rowCarrierBridge.setRowState(carrierBridge, canUpdatePhonePrefs,
                    carrierBridge ? "已开启 · 允许漫游与运营商 App 调起小米系统写卡确认弹窗"
                                  : "已关闭 · 仅具有运营商特权签名的官方应用可直接写卡");

            // LPA 动作接管
            rowLpaUriBridge.setRowState(lpaUriBridge, true,
                    lpaUriBridge ? "已开启 · 点击 LPA:1$ 激活链接自动拉起小米原生写卡页"
                                 : "已关闭 · 不拦截 LPA:// 链接，可交由 EasyLPAC 等工具打开");

            // 提示文案修正
            rowRewriteText.setRowState(rewriteText, canUpdatePhonePrefs,
                    rewriteText ? "已开启 · 将移动网络页“替换 SIM 卡 2”修正为实体卡同步说明"
                                : "已关闭 · 显示澎湃 OS 原厂默认 eSIM 开关提示文案");

            // 高级兼容层级状态
            String subUmount;
            // Umount guard state follows the report's updated-system-app flag. The row can be
            // changed once the module is active and the LPA mount is in place.
            if (lpaUpdatedSys) {
                subUmount = "已生效 · 系统特权 + /data/app 双层驻留，彻底免疫内核 umount 闪退";
            } else if (lpaPrivMounted) {
                subUmount = "当前为纯 Overlay 挂载 · 开启后同步更新层以免疫 SukiSU 默认卸载";
            } else {
                subUmount = "等待 LPA 特权挂载生效后自动同步系统更新层";
            }
            rowUmountGuard.setRowState(lpaUpdatedSys, moduleActive && lpaPrivMounted, subUmount);

            // The tester row is checked when the tester is installed and can be changed only while
            // the module is active.
            rowTesterApp.setRowState(testerInstalled, moduleActive, testerInstalled
                    ? "已在桌面保留「eSIM 模拟写卡测试」图标，可随时验证写卡链路"
                    : "已隐藏独立测试工具图标，开启后自动恢复安装");

        } finally {
            // The guard is always cleared at the end, even if a view update throws part way
            // through binding.
            bindingUi = false;
        }
    }

    /**
     * Picks one of three colour sets: neutral when the module is off, error colours when it is on
     * but unhealthy, primary colours when fully healthy. Text, icon tint, ripple and the icon
     * circle are all derived from that set's foreground colour.
     */
    private void styleHeroCard(boolean moduleActive, boolean allHealthy) {
        int bg, fg, circleBg;
        if (!moduleActive) {
            bg = palette.surfaceHigh;
            fg = palette.onSurface;
            circleBg = palette.tileBg;
        } else if (!allHealthy) {
            bg = palette.errorContainer;
            fg = palette.onErrorContainer;
            circleBg = M3Ui.withAlpha(fg, 30);
        } else {
            bg = palette.primaryContainer;
            fg = palette.onPrimaryContainer;
            circleBg = M3Ui.withAlpha(fg, 26);
        }
        cardMasterHero.setBackground(M3Ui.rippleSegmented(this, bg,
                M3Ui.withAlpha(fg, 31), 28f, 28f, 0, 0));
        tvHeroTitle.setTextColor(fg);
        tvHeroSubtitle.setTextColor(M3Ui.withAlpha(fg, 219));
        ivHeroIcon.setImageTintList(ColorStateList.valueOf(fg));
        heroIconContainer.setBackground(M3Ui.oval(circleBg));
    }

    /**
     * Writes a filled dot for ok and a hollow dot otherwise. The colour is picked in order: ok
     * colour first, then muted grey, then error.
     */
    private void setHealthTile(TextView tv, boolean ok, String text, boolean muted) {
        tv.setText((ok ? "● " : "○ ") + text);
        int colorRes;
        if (ok) colorRes = R.color.status_ok_fg;
        else if (muted) colorRes = R.color.status_off_fg;
        else colorRes = R.color.status_err_fg;
        tv.setTextColor(getColor(colorRes));
    }

    /**
     * Chooses the slot-2 pill text, pill colours and detail sentence. Module off comes first; then
     * card type 1 (eSIM), 0 (no card or a regular SIM) and anything else (still identifying).
     */
    private void bindSim2Status(int cardType, int esimSwitch, int sim2State,
                                boolean hasActiveSub, String carrierName,
                                boolean lpaPrivMounted, boolean moduleActive) {
        String badge, detail;
        int pillBgRes, pillFgRes;

        if (!moduleActive) {
            badge = "未启用";
            pillBgRes = R.color.status_off_bg;
            pillFgRes = R.color.status_off_fg;
            detail = "桥接模块当前处于关闭状态，开启后将自动检测卡槽 2 中的可插拔实体 eSIM 卡。";
        } else if (cardType == 1) {
            // A profile counts as ready if there is an active subscription or the slot reports
            // SIM_STATE_READY or SIM_STATE_LOADED.
            boolean profileReady = hasActiveSub
                    || sim2State == TelephonyManager.SIM_STATE_READY
                    || sim2State == TelephonyManager.SIM_STATE_LOADED;
            // Any switch value other than 0, including the unknown -1, lets a ready profile show
            // as enabled. For example, sim2State READY with esimSwitch -1 gives the green
            // "enabled" pill.
            if (profileReady && esimSwitch != 0) {
                badge = "套餐已启用";
                pillBgRes = R.color.status_ok_bg;
                pillFgRes = R.color.status_ok_fg;
                String carrierSuffix = (carrierName != null && !carrierName.isEmpty())
                        ? "（" + carrierName + " · 驻网就绪）"
                        : "（套餐已启用就绪）";
                detail = "已识别可插拔实体 eSIM 卡" + carrierSuffix
                        + "，可直接管理套餐或扫码新增配置。";
            } else if (esimSwitch == 0) {
                // Reached with card type 1 and switch 0, whether or not a profile is ready, so a
                // disabled switch always shows the warning pill.
                badge = "已停用";
                pillBgRes = R.color.status_warn_bg;
                pillFgRes = R.color.status_warn_fg;
                detail = "已识别实体 eSIM 卡，当前系统 eSIM 开关已关闭（可在下方一键开启唤醒）。";
            } else {
                badge = "空白/待启用";
                pillBgRes = R.color.status_ok_bg;
                pillFgRes = R.color.status_ok_fg;
                detail = "已识别实体 eSIM 卡（零套餐空白卡或暂无启用配置），可直接点击下方「打开小米原生 eSIM 管理与写卡」下载首个套餐。";
            }
        } else if (cardType == 0) {
            // Card type 0 is split by SIM state: an absent slot shows "no card", and any other
            // state shows "regular SIM".
            if (sim2State == TelephonyManager.SIM_STATE_ABSENT) {
                badge = "未插卡";
                pillBgRes = R.color.status_off_bg;
                pillFgRes = R.color.status_off_fg;
                detail = "物理卡槽 2 当前未插入卡片，请将 ESTKme / 小白卡 / 9eSIM 等可插拔 eSIM 卡放入卡槽 2。";
            } else {
                badge = "普通 SIM 保护";
                pillBgRes = R.color.status_warn_bg;
                pillFgRes = R.color.status_warn_fg;
                detail = "卡槽 2 当前为普通物理 SIM 卡（Fail-Closed 硬件隔离保护已生效，不会干扰普通卡通信）。";
            }
        } else {
            // For an unknown card type, a missing mount is shown as an error, while a present
            // mount shows neutral "identifying".
            if (!lpaPrivMounted) {
                badge = "待挂载";
                pillBgRes = R.color.status_err_bg;
                pillFgRes = R.color.status_err_fg;
                detail = "等待小米 LPA 系统特权目录挂载生效后再完成卡片校验。";
            } else {
                badge = "识别中";
                pillBgRes = R.color.status_off_bg;
                pillFgRes = R.color.status_off_fg;
                detail = "正在通过 ISD-R 安全通道校验卡槽 2 卡片类型…";
            }
        }

        // The pill background is rebuilt on every bind with a very large corner radius, which
        // gives a capsule shape at any text width.
        tvSim2Badge.setText(badge);
        tvSim2Badge.setTextColor(getColor(pillFgRes));
        tvSim2Badge.setBackground(M3Ui.roundedRect(this, getColor(pillBgRes), 999f, 0, 0));
        tvSim2Detail.setText(detail);
    }

    // =====================================================================
    // 诊断入口（委托 ProbeInspector）
    // =====================================================================

    public static String inspect(Context context) {
        // A static entry that forwards to ProbeInspector; refreshDashboard calls it on the worker
        // thread.
        return ProbeInspector.inspect(context);
    }

    /**
     * Lets the class be started with a plain main method that forwards all arguments to
     * ProbeInspector.main.
     */
    public static void main(String[] args) throws Exception {
        ProbeInspector.main(args);
    }

    // =====================================================================
    // 辅助自绘控件
    // =====================================================================

    /** M3 Indeterminate 流动进度条 */
    private static final class IndeterminateM3Bar extends View {
        /**
         * A custom indeterminate bar: a rounded track in the secondary container colour, with a
         * 36%-wide primary segment sweeping left to right.
         */
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private ValueAnimator anim;
        private float phase = 0f;

        /**
         * Both paint colours are fixed from the palette at construction and never change.
         */
        IndeterminateM3Bar(Context context, M3Ui.Palette colors) {
            super(context);
            trackPaint.setColor(colors.secondaryContainer);
            barPaint.setColor(colors.primary);
        }

        /**
         * A no-op while an animation is running. Each new start creates a fresh animator, because
         * stopAnimation discards the old one.
         */
        void startAnimation() {
            // One sweep takes 1050 ms, repeats forever at constant speed, and redraws the view on
            // every frame through invalidate.
            if (anim != null && anim.isRunning()) return;
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(1050);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            anim.addUpdateListener(animation -> {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            });
            anim.start();
        }

        /**
         * Cancelling and nulling the animator stops the redraws; phase keeps its last value, but
         * the view is hidden right after by setBusy.
         */
        void stopAnimation() {
            if (anim != null) {
                anim.cancel();
                anim = null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            // Half the height as the corner radius gives both the track and the segment fully
            // round ends.
            float r = h / 2f;
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, r, r, trackPaint);

            // The segment is 36% of the width. Its left edge moves from -segW at phase 0 to w at
            // phase 1, so it enters off the left edge and leaves fully past the right. With w =
            // 1000, segW = 360 and phase 0.5, left = -360 + 1360 × 0.5 = 320, which draws 320 to
            // 680.
            float segW = w * 0.36f;
            float left = -segW + (w + segW) * phase;
            rect.set(left, 0, left + segW, h);
            canvas.drawRoundRect(rect, r, r, barPaint);
        }
    }
}
