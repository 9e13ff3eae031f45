/*
 * Builds the parent dashboard screen: a header with a link button and home/back navigation, then
 * several full-screen panels, of which usually only one is visible at a time. The panels are
 * purchase banners, phone entry, discount-code entry, a coach link and a progress report for
 * subscribers. buildStage creates every panel before updateUIBasedOnSubscription picks one, and it
 * registers a billing listener whose callbacks rerun that choice. The code panel checks a discount
 * code, tests connectivity with a GET request, then either grants a subscription locally or hands
 * off to the billing manager. A footer adds a privacy link, a version label and a music toggle
 * stored in preferences.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.LetterData;
import ir.aldalin.game.managers.AnalyticsManager;
import ir.aldalin.game.managers.AppAssets;
import ir.aldalin.game.managers.BillingManager;
import ir.aldalin.game.managers.DiscountManager;
import ir.aldalin.game.models.UserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ParentDashboardScreen extends BaseScreen {

    /**
     * The five panels all fill the stage and overlap, so which one shows is controlled only by
     * setVisible in updateUIBasedOnSubscription, showMainMenu and showSubMenu.
     */
    private Table bannersTable, coachTable, feedbackTable, mobileTable, codeTable;
    /**
     * Both buttons sit in one Stack cell in the header, and the menu methods keep exactly one of
     * them visible.
     */
    private Image homeBtn, backBtn;
    /**
     * Each screen instance has its own discount manager, used by the code panel to turn a typed
     * code into a token and a price.
     */
    private final DiscountManager discountManager = new DiscountManager();
    private TextField.TextFieldStyle textFieldStyle;
    /**
     * Both textures are built here from pixmaps rather than loaded through AppAssets, so this
     * screen owns them and frees them in dispose.
     */
    private Texture bgTexture, cursorTexture;
    /**
     * When true, updateUIBasedOnSubscription shows the phone panel before anything else. A valid
     * phone submission clears it.
     */
    private boolean startWithPhoneRegistration = false;

    /**
     * Writes an unlocked index of 10 for every letter into the progress preferences and flushes
     * them. If a profile exists, it also marks it premium, sets 9999 stars and replaces each
     * letter's progress with a fresh completed entry, then saves.
     */
    public void unlockAllStagesForTesting() {
        Preferences prefs = Gdx.app.getPreferences("aldalin_progress");
        for(LetterData l : AppAssets.lettersData) {
            prefs.putInteger(l.id + "_unlocked_index", 10);
        }
        prefs.flush();

        // ۲. اعمال در پروفایل کاربر
        if (game.saveManager != null && game.saveManager.profile != null) {
            UserProfile p = game.saveManager.profile;

            // فعال‌سازی پریمیوم
            p.system.isPremium = true;

            p.curriculum.totalStars = 9999;


            for (LetterData l : AppAssets.lettersData) {
                // A new LetterProgress replaces any existing entry, so any other fields the old
                // entry held are lost, not merged.
                UserProfile.LetterProgress lp = new UserProfile.LetterProgress();
                lp.isCompleted = true;
                p.lettersProgress.put(l.id, lp);
            }

            game.saveManager.saveProfile();
        }
    }

    public ParentDashboardScreen(AldalinGame game) {
        this(game, false);
    }

    /**
     * The single-argument constructor passes false, so the dashboard opens on its normal panel
     * unless a caller asks for phone registration first.
     */
    public ParentDashboardScreen(AldalinGame game, boolean startWithPhoneRegistration) {
        super(game);
        this.startWithPhoneRegistration = startWithPhoneRegistration;
    }

    /**
     * Returns null for a null or empty path, or for an asset the shared manager has not finished
     * loading. Otherwise it switches the texture to linear filtering, so scaled UI images look
     * smooth.
     */
    private Texture getSmoothTexture(String path) {
        if (path == null || path.isEmpty()) return null;

        if (!AppAssets.manager.isLoaded(path, Texture.class)) {
            return null;
        }

        Texture texture = AppAssets.manager.get(path, Texture.class);

        if (texture != null) {
            // Linear: صاف و کیفیت بالا در اندازه‌های مختلف
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }

        return texture;
    }

    @Override
    public void show() {
        super.show();
        // The shared HUD is detached only when it currently has a parent, so a screen where it was
        // never added is left alone.
        if (game.globalHud != null && game.globalHud.hasParent()) {
            game.globalHud.remove();
        }
    }

    @Override
    protected void buildStage() {
        createTextFieldStyle();
        // A 1x1 pixmap filled with one colour becomes a texture that the Image stretches over the
        // whole stage. The pixmap can be disposed once the texture is uploaded.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("#280461"));
        pixmap.fill();
        bgTexture = new Texture(pixmap);
        pixmap.dispose();
        Image bg = new Image(bgTexture);
        bg.setFillParent(true); stage.addActor(bg);

        Table header = new Table();
        // The header fills the stage but is aligned to the top, with 35 units of padding.
        header.setFillParent(true); header.top().padTop(35);

        Image eitaaTopBtn = new Image(getSmoothTexture("ui/eitaa_icon.png"));
        eitaaTopBtn.setOrigin(Align.center);
        eitaaTopBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                playSound();
                // Every button in this screen uses the same press feedback: shrink to 0.9 or 0.95
                // over 0.1 s, grow back over 0.1 s, then run the action. The link opens only after
                // the animation ends.
                eitaaTopBtn.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f),
                    Actions.scaleTo(1f, 1f, 0.1f), Actions.run(() -> Gdx.net.openURI("https://eitaa.com/example_channel"))));
            }
        });

        homeBtn = new Image(getSmoothTexture("ui/btn_home.png")); homeBtn.setOrigin(Align.center);
        homeBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                playSound();
                homeBtn.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f),
                    Actions.scaleTo(1f, 1f, 0.1f), Actions.run(() -> game.setScreen(new MainMenuScreen(game)))));
            }
        });

        // The back button starts hidden, because the dashboard opens on a top-level panel where
        // home is the navigation choice.
        backBtn = new Image(getSmoothTexture("ui/btn_next.png")); backBtn.setOrigin(Align.center); backBtn.setVisible(false);
        backBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                playSound();
                backBtn.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f),
                    Actions.scaleTo(1f, 1f, 0.1f), Actions.run(() -> showMainMenu())));
            }
        });

        Stack navStack = new Stack(); navStack.add(homeBtn); navStack.add(backBtn);

        // The layout is the link icon on the left, an empty cell that takes all spare width, and
        // the home/back stack on the right.
        header.add(eitaaTopBtn).size(130, 130).left().padLeft(35);
        header.add().expandX();
        header.add(navStack).size(130, 130).right().padRight(35);
        stage.addActor(header);

        bannersTable = new Table(); bannersTable.setFillParent(true); bannersTable.center();
        stage.addActor(bannersTable); createBannersTable();

        feedbackTable = new Table(); feedbackTable.setFillParent(true); feedbackTable.top().padTop(160).padLeft(35).padRight(35);
        stage.addActor(feedbackTable);

        // The phone, code and coach panels are centred with 50 units of top padding. Each create
        // method hides its table as soon as it builds it.
        mobileTable = new Table(); mobileTable.setFillParent(true); mobileTable.center().padTop(50); stage.addActor(mobileTable); createMobileTable();
        codeTable = new Table(); codeTable.setFillParent(true); codeTable.center().padTop(50); stage.addActor(codeTable); createCodeTable();
        coachTable = new Table(); coachTable.setFillParent(true); coachTable.center().padTop(50); stage.addActor(coachTable); createCoachTable();

        // This call must come after all five tables exist, because it toggles and fills them. The
        // billing listener is set up afterwards so its callbacks find the panels already built.
        updateUIBasedOnSubscription();
        setupBillingListener();
        // The panels were added after the header and fill the stage, so the header is moved to the
        // front to draw above them.
        header.toFront();
    }

    private void createCoachTable() {
        // مخفی کردن جدول در ابتدای ساخت
        coachTable.setVisible(false);

        Image coachBanner = new Image(getSmoothTexture("ui/eitaa.png"));
        coachBanner.setOrigin(Align.center);
        coachBanner.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                playSound();
                coachBanner.addAction(Actions.sequence(Actions.scaleTo(0.95f, 0.95f, 0.1f),
                    Actions.scaleTo(1f, 1f, 0.1f), Actions.run(() -> Gdx.net.openURI("https://eitaa.com/example_channel"))));
            }
        });

        // The coach panel holds a single clickable banner, 1000 by 555.
        coachTable.add(coachBanner).size(1000, 555).center();
    }

    private void createTextFieldStyle() {
        textFieldStyle = new TextField.TextFieldStyle();
        textFieldStyle.font = AppAssets.persianFontRegular;
        textFieldStyle.fontColor = Color.BLACK;
        // A 4 by 50 solid black pixmap becomes the text cursor drawable shared by both input
        // fields.
        Pixmap p = new Pixmap(4, 50, Pixmap.Format.RGBA8888); p.setColor(Color.BLACK); p.fill();
        cursorTexture = new Texture(p); p.dispose();
        textFieldStyle.cursor = new TextureRegionDrawable(cursorTexture);
    }

    private void createMobileTable() {
        mobileTable.setVisible(false);

        // استفاده از Stack برای لایه‌بندی
        Stack inputStack = new Stack();

        // لایه تصویر فریم (عقب)
        inputStack.add(new Image(getSmoothTexture("ui/mob_input.png")));

        // جدول نگهدارنده فیلد متن (جلو)
        Table fieldHolder = new Table();

        TextField input = new TextField("", textFieldStyle);
        input.setAlignment(Align.center);
        // The digits-only filter plus a length cap of 11 keeps the field to the exact length the
        // submit check accepts.
        input.setTextFieldFilter(new TextField.TextFieldFilter.DigitsOnlyFilter());
        input.setMaxLength(11);

        // تنظیم عرض با کمی کاهش برای رعایت حاشیه‌های داخل فریم
        // و پد پایینی برای رساندن مکان‌نما به مرکز عمودی فریم
        fieldHolder.add(input).width(600).height(80).padBottom(130);

        // اضافه کردن جدول به استک تا رویِ تصویر قاب قرار گیرد
        inputStack.add(fieldHolder);

        Image submitImg = new Image(getSmoothTexture("ui/enter_code.png"));
        submitImg.setOrigin(Align.center);
        submitImg.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                // The on-screen keyboard is hidden before validation, so it closes on both success
                // and error.
                Gdx.input.setOnscreenKeyboardVisible(false);
                // Persian digits are turned into ASCII first, so a number typed with the Persian
                // keypad passes the "09" prefix and length checks.
                String phone = toEnglishDigits(input.getText());

                // --- بخش عادی و محدودسازی (اعتبارسنجی شماره) ---
                if (phone != null && phone.length() == 11 && phone.startsWith("09")) {
                    playSound();
                    submitImg.addAction(Actions.sequence(
                        Actions.scaleTo(0.95f, 0.95f, 0.1f),
                        Actions.scaleTo(1f, 1f, 0.1f),
                        Actions.run(() -> {
                            // ذخیره شماره در پروفایل
                            game.saveManager.profile.system.userPhoneNumber = phone;
                            game.saveManager.saveProfile();

                            // خروج از حالت ثبت‌نام و ادامه فرآیند خرید
                            startWithPhoneRegistration = false;
                            updateUIBasedOnSubscription();
                        })
                    ));
                } else {
                    playWrongSound();
                    submitImg.addAction(getShakeAction());
                }
            }
        });

        // تنظیم اندازه Stack روی ۱۰۰۰ در ۵۰۰ برای حفظ جایگاه
        mobileTable.add(inputStack).size(1000, 500).padBottom(40).row();
        mobileTable.add(submitImg).size(1000, 275).row();
    }

    private void createCodeTable() {
        codeTable.setVisible(false);

        // استفاده از Stack برای لایه‌بندی
        Stack inputStack = new Stack();

        // تصویر فریم ورودی (عقب)
        inputStack.add(new Image(getSmoothTexture("ui/sub_input.png")));

        // جدول نگهدارنده فیلد متن (جلو)
        Table fieldHolder = new Table();
        TextField input = new TextField("", textFieldStyle);
        input.setAlignment(Align.center);
        // The 8-character cap works with the check below: a non-empty code must be exactly 8
        // characters to get past it.
        input.setMaxLength(8);

        // کوچک کردن کمی عرض و اضافه کردن پد برای تنظیم مکان‌نما در مرکز فریم
        fieldHolder.add(input).width(600).height(80).padBottom(130);

        // اضافه کردن متن به روی تصویر
        inputStack.add(fieldHolder);

        // لیبل اعلام خطا
        Label.LabelStyle errorStyle = new Label.LabelStyle(AppAssets.persianFontRegular, Color.RED);
        Label errorLabel = new Label("", errorStyle);
        errorLabel.setVisible(false);

        // دکمه ثبت کد
        Image submitImg = new Image(getSmoothTexture("ui/enter_code.png"));
        submitImg.setOrigin(Align.center);
        submitImg.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                Gdx.input.setOnscreenKeyboardVisible(false);
                String code = toEnglishDigits(input.getText());

                // --- بررسی محدودیت طول کد تخفیف (کمتر از ۸ کاراکتر) ---
                if (code != null && !code.isEmpty() && code.length() < 8) {
                    playWrongSound();
                    submitImg.addAction(getShakeAction());
                    errorLabel.setText(" .\ufeaa\ufeb7\ufe8e\ufe91 \ufeae\ufe98\ufb90\ufe8d\ufead\ufe8e\ufb90 \u06f8 \ufeaa\ufbfe\ufe8e\ufe91 \ufed2\ufbff\ufed4\ufea8\ufe97 \ufeaa\ufb90");
                    errorLabel.setVisible(true);
                    return;
                }

                String token = null;
                // The -1 marks "no code entered". It is replaced only when a code is validated,
                // and the success path reads the price only when a code exists.
                int finalPrice = -1;

                if (code != null && !code.isEmpty()) {
                    token = discountManager.validateAndGetToken(code);
                    // A null token means the discount manager rejected the code. The screen shows
                    // an error and stops without any network request.
                    if (token == null) {
                        playWrongSound();
                        submitImg.addAction(getShakeAction());
                        errorLabel.setText(" .\ufe96\ufeb3\ufe8d \ufbfd\ufec0\ufed8\ufee8\ufee3 \ufe8e\ufbfe \ufeae\ufe92\ufe98\ufecc\ufee3\ufe8e\ufee7 \ufed2\ufbff\ufed4\ufea8\ufe97 \ufeaa\ufb90");
                        errorLabel.setVisible(true);
                        return;
                    }

                    finalPrice = discountManager.getPriceFromToken(token);
                    boolean isMyket = game.billingManager != null && "myket".equals(game.billingManager.getStoreName());
                    // A discount that still leaves a price above zero is refused for the one store
                    // name checked here. A price of 0 is allowed on every store.
                    if (finalPrice > 0 && isMyket) {
                        playWrongSound();
                        submitImg.addAction(getShakeAction());
                        errorLabel.setText(" .\ufeaa\ufee8\ufb90 \ufbfd\ufee4\ufee7 \ufbfd\ufee7\ufe8e\ufe92\ufbff\ufe98\ufeb8\ufb58 \ufed2\ufbff\ufed4\ufea8\ufe97 \ufeaa\ufb90 \ufee6\ufbfe\ufe8d \ufeaf\ufe8d \ufe96\ufb91\ufbfe\ufe8e\ufee3\n .\ufeaa\ufbff\ufee8\ufb90 \ufe90\ufebc\ufee7 \ufeed\ufead \ufead\ufe8d\ufeaf\ufe8e\ufe91 \ufeea\ufed3\ufe8e\ufb90 \ufeea\ufea8\ufeb4\ufee7 \ufe8e\ufed4\ufec4\ufedf");
                        errorLabel.setVisible(true);
                        return;
                    }
                }

                // تست اتصال اینترنت پیش از پرداخت
                final String finalToken = token;
                final int localFinalPrice = finalPrice;

                // This GET request only tests connectivity before payment: any HTTP response,
                // whatever its status or body, leads to the success branch. Only a failure or
                // cancellation, including the 3-second timeout, shows the network error.
                Net.HttpRequest head = new Net.HttpRequest(Net.HttpMethods.GET);
                head.setUrl("https://app.example");
                head.setTimeOut(3000);

                Gdx.net.sendHttpRequest(head, new Net.HttpResponseListener() {
                    @Override
                    public void handleHttpResponse(Net.HttpResponse res) {
                        // libGDX delivers HTTP callbacks on a network thread, so the UI, sound and
                        // profile changes are posted back to the render thread.
                        Gdx.app.postRunnable(() -> {
                            if (code != null && !code.isEmpty()) {
                                playSound();
                                submitImg.addAction(Actions.sequence(
                                    Actions.run(() -> {
                                        errorLabel.setVisible(false);
                                        game.saveManager.profile.system.usedDiscountCode = code;

                                        // A price of 0 means the code covers the whole
                                        // subscription. The screen marks it active with 365 as the
                                        // second argument, syncs to the server, refreshes the
                                        // panels and reports analytics, all without the billing
                                        // manager.
                                        if (localFinalPrice == 0) {
                                            game.saveManager.setSubscriptionStatus(true, 365);
                                            game.saveManager.forceServerSync();
                                            updateUIBasedOnSubscription();
                                            AnalyticsManager.sendDataToGoogleSheet(game.saveManager, game);
                                        } else {
                                            // For a paid discounted purchase, the used code is
                                            // saved and synced before the billing flow starts, so
                                            // it is recorded even if the purchase is not
                                            // completed.
                                            game.saveManager.saveProfile();
                                            // همگام‌سازی فوری با سرور
                                            game.saveManager.forceServerSync();
                                            if (game.billingManager != null) game.billingManager.purchaseProduct("aldalin_sub_yearly", finalToken);
                                        }
                                    })
                                ));
                            } else {
                                playSound();
                                submitImg.addAction(Actions.sequence(Actions.scaleTo(0.95f, 0.95f, 0.1f),
                                    Actions.scaleTo(1f, 1f, 0.1f), Actions.run(() -> {
                                        errorLabel.setVisible(false);
                                        // An empty code starts the same yearly product purchase
                                        // with a null token, which means no discount.
                                        if (game.billingManager != null) game.billingManager.purchaseProduct("aldalin_sub_yearly", null);
                                    })));
                            }
                        });
                    }
                    @Override
                    public void failed(Throwable t) {
                        Gdx.app.postRunnable(() -> {
                            playWrongSound();
                            submitImg.addAction(getShakeAction());
                            errorLabel.setText(" .\ufeaa\ufbfe\ufeee\ufeb7 \ufee6\ufbfe\ufefc\ufee7\ufe81 \ufeaa\ufbfe\ufeae\ufea7 \ufeea\ufee3\ufe8d\ufea9\ufe8d \ufe8e\ufbfe \ufed2\ufbff\ufed4\ufea8\ufe97 \ufe96\ufe92\ufe9b \ufbfc\ufe8d\ufeae\ufe91 \ufe8e\ufed4\ufec4\ufedf");
                            errorLabel.setVisible(true);
                        });
                    }
                    // Cancellation goes through the same handler as failure, so the user sees the
                    // same network error message.
                    @Override public void cancelled() { failed(null); }
                });
            }
        });

        // تنظیم اندازه جدول و دکمه‌ها
        codeTable.add(inputStack).size(1000, 500).padBottom(20).row();
        codeTable.add(submitImg).size(1000, 275).padBottom(10).row();
        codeTable.add(errorLabel).row();
    }

    private void playSound() {
        // Both sound helpers play only when the asset is already loaded, so a click never waits on
        // or fails for a missing sound.
        if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play();
    }

    private void playWrongSound() {
        if (AppAssets.manager.isLoaded("audio/assets/negative.mp3")) AppAssets.manager.get("audio/assets/negative.mp3", Sound.class).play();
    }

    /**
     * The offsets are +15, -30, +30, -30, +15, which add up to 0, so the actor returns to where it
     * started after 0.4 s. Running it twice at once would still net to zero, though the motions
     * would overlap.
     */
    private Action getShakeAction() {
        float d = 15f;
        return Actions.sequence(
                Actions.moveBy(d, 0, 0.05f), Actions.moveBy(-d * 2, 0, 0.1f),
                Actions.moveBy(d * 2, 0, 0.1f), Actions.moveBy(-d * 2, 0, 0.1f),
                Actions.moveBy(d, 0, 0.05f)
        );
    }

    private void createBannersTable() {
        Image headerImg = new Image(getSmoothTexture("ui/kharid_header.jpg"));
        Image desImg = new Image(getSmoothTexture("ui/kharid_emkanat.jpg"));
        // The buy banner opens the discount-code panel through triggerPurchase, and the coach
        // banner opens the coach panel. Both become sub-menus with the back button showing.
        Image buyBtn = createAnimatedBanner("ui/kharid.png", new Runnable() { @Override public void run() { triggerPurchase(); }});
        Image coachBtn = createAnimatedBanner("ui/morabi.png", new Runnable() { @Override public void run() { showSubMenu(coachTable); }});

        // The table is cleared before its rows are added, so calling this again would not
        // duplicate them.
        bannersTable.clear();
        bannersTable.center();

        bannersTable.add(headerImg).size(1080, 560).padBottom(100).row();
        bannersTable.add(desImg).size(1080, 590).padBottom(200).row();
        bannersTable.add(buyBtn).size(740, 503).padBottom(25).row();
        bannersTable.add(coachBtn).size(355, 91).row();
    }

    /**
     * Wraps a texture in an Image that plays the press animation and then runs the given action on
     * the render thread, as part of the action sequence.
     */
    private Image createAnimatedBanner(String path, final Runnable action) {
        Texture tex = getSmoothTexture(path);
        final Image btn = new Image(tex); btn.setOrigin(Align.center);
        btn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                playSound();
                btn.addAction(Actions.sequence(Actions.scaleTo(0.95f, 0.95f, 0.1f),
                    Actions.scaleTo(1f, 1f, 0.1f), Actions.run(action)));
            }
        });
        return btn;
    }

    private void triggerPurchase() { showSubMenu(codeTable); }

    /**
     * Hides every panel, then shows exactly one. The phone panel wins if registration is pending;
     * otherwise an active subscription shows the report and any other case shows the purchase
     * banners.
     */
    private void updateUIBasedOnSubscription() {
        // ۱. پنهان کردن همه پنل‌ها
        if (bannersTable != null) bannersTable.setVisible(false);
        if (mobileTable != null) mobileTable.setVisible(false);
        if (codeTable != null) codeTable.setVisible(false);
        if (feedbackTable != null) feedbackTable.setVisible(false);
        if (coachTable != null) coachTable.setVisible(false);

        if (startWithPhoneRegistration) {
            mobileTable.setVisible(true);
        } else if (game.saveManager.hasActiveSubscription()) {
            feedbackTable.setVisible(true);
            // The report is rebuilt from the current profile every time this runs, so
            // clearChildren stops old cards from piling up.
            feedbackTable.clearChildren();

            if (game.saveManager != null && game.saveManager.profile != null) {
                UserProfile p = game.saveManager.profile;
                Label.LabelStyle greenStyle = new Label.LabelStyle(AppAssets.persianFontRegular, new Color(0.48f, 0.28f, 0.68f, 1f));
                Label.LabelStyle blackStyle = new Label.LabelStyle(AppAssets.persianFontRegular, new Color(0.15f, 0.15f, 0.15f, 1f));
                Label.LabelStyle blueStyle = new Label.LabelStyle(AppAssets.persianFontRegular, new Color(0.18f, 0.54f, 0.88f, 1f));

                // Both values use integer division. For example, 150 seconds gives 2 minutes, and
                // 300 minutes over 4 active days gives 75. Zero active days gives 0 instead of
                // dividing by zero.
                long totalMin = p.engagement.totalPlayTimeSeconds / 60;
                long avgDaily = p.engagement.totalActiveDays > 0 ? (totalMin / p.engagement.totalActiveDays) : 0;
                int passedLetters = 0;
                // Counts only entries flagged as completed. Letters with no progress entry count
                // as not passed.
                for (UserProfile.LetterProgress lp : p.lettersProgress.values()) if (lp.isCompleted) passedLetters++;

                // ۱. بخش اشتراک (نمایش زیر لوگو)
                Table subTable = new Table();
                Texture logoTexture = getSmoothTexture("ui/logo.png");

                // The logo falls back to an empty 380 by 380 cell when the texture is not loaded,
                // so the rows below keep a reserved space.
                if (logoTexture != null) {
                    subTable.add(new Image(logoTexture)).size(500, 250).center().padBottom(30).row();
                } else {
                    // اگر لوگو هنوز لود نشده بود، یک جای خالی نگه می‌داریم تا جدول ترکیده نشود
                    subTable.add().size(380, 380).center().padBottom(30).row();
                }

                // ساخت ظرف عکس + عدد
                Group daysContainer = new Group();
                daysContainer.setSize(500, 200);

                Texture daysBannerTex = getSmoothTexture("ui/expireday.png");
                Image daysBanner = new Image(daysBannerTex);
                daysBanner.setSize(500, 200);
                daysContainer.addActor(daysBanner);

                // The remaining days are computed in ASCII, then shown with Persian digits. For
                // example, 12 becomes "۱۲".
                String daysStr = toPersianDigits(String.valueOf(calculateRemainingDays(p.system.premiumExpiryDate)));
                Label daysLabel = new Label(daysStr, blackStyle);
                daysLabel.setFontScale(2.0f); // فونت کمی بزرگتر
                daysLabel.setSize(500, daysLabel.getPrefHeight());
                daysLabel.setAlignment(Align.center);

                // جابجایی مکان لیبل (میزان Y رو می تونی کمتر و بیشتر کنی ببینی کجا دقیقاً می شینه)
                daysLabel.setPosition(0, 70);
                daysContainer.addActor(daysLabel);

                subTable.add(daysContainer).size(500, 200).center();
                feedbackTable.add(subTable).center().padBottom(50).row();

                // ۲. بخش درصد موفقیت
                Group percentContainer = new Group();
                percentContainer.setSize(1000, 362);

                // بارگذاری بک‌گراند از مسیر ui
                Texture percentBgTex = getSmoothTexture("ui/gozaresh_koli.png");
                Image percentBg = new Image(percentBgTex);
                percentBg.setSize(1000, 362);
                percentContainer.addActor(percentBg);

                // آماده‌سازی عدد درصد کل
                int percent = (int) (((float) passedLetters / 32) * 100);
                String percentStr = toPersianDigits(String.valueOf(percent)) + " %";
                Label percentLabel = new Label(percentStr, blueStyle);
                percentLabel.setFontScale(2.5f);
                // مکان عدد را دقیقاً طبق عکس مشخص کن
                percentLabel.setPosition(770, 60);
                percentContainer.addActor(percentLabel);

                feedbackTable.add(percentContainer).size(1000, 362).padBottom(40).row();

                // ۳. بخش کارت‌های آماری (حضور، ساعت، روز)
                Table statsRow = new Table();
                // The three cards show the daily average in minutes, total minutes and active
                // days, all with the same style and the same 314 by 470 size as their table cells.
                Group card1 = createStatCardGroup("ui/gozaresh_hozor.png", avgDaily, greenStyle, 314, 470);
                Group card2 = createStatCardGroup("ui/gozaresh_saat.png", totalMin, greenStyle, 314, 470);
                Group card3 = createStatCardGroup("ui/gozaresh_rouz.png", p.engagement.totalActiveDays, greenStyle, 314, 470);

                statsRow.add(card1).size(314, 470).padRight(20);
                statsRow.add(card2).size(314, 470).padRight(20);
                statsRow.add(card3).size(314, 470);
                feedbackTable.add(statsRow).padBottom(50).row();
                // ۴. بخش تماس
                Texture tamasTex = getSmoothTexture("ui/tamas.png");
                Image tamasImg = new Image(tamasTex);
                tamasImg.setOrigin(Align.center);

                tamasImg.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        playSound(); // پخش صدا

                        // ایجاد انیمیشن کوچک کردن و بزرگ کردن مانند سایر دکمه‌ها
                        tamasImg.addAction(Actions.sequence(
                            Actions.scaleTo(0.95f, 0.95f, 0.1f),
                            Actions.scaleTo(1.0f, 1.0f, 0.1f),
                            Actions.run(() -> {
                                // باز کردن لینک در اپلیکیشن ایتا
                                Gdx.net.openURI("https://eitaa.com/example_channel");
                            })
                        ));
                    }
                });
                feedbackTable.add(tamasImg).size(1000, 236).center();
            }
        } else {
            // A profile without an active subscription, and without pending phone registration,
            // sees the purchase banners.
            bannersTable.setVisible(true);
        }
    }

    /**
     * Returns from a sub-menu by hiding the code and coach panels, swapping back to the home
     * button, and letting updateUIBasedOnSubscription pick the top-level panel again.
     */
    private void showMainMenu() {
        if (codeTable != null) codeTable.setVisible(false);
        if (coachTable != null) coachTable.setVisible(false);
        backBtn.setVisible(false); homeBtn.setVisible(true); updateUIBasedOnSubscription();
    }

    /**
     * Hides only the banner and report panels before showing the given menu. The phone panel is
     * not hidden here.
     */
    private void showSubMenu(Table menu) {
        if(bannersTable != null) bannersTable.setVisible(false);
        if(feedbackTable != null) feedbackTable.setVisible(false);
        menu.setVisible(true); homeBtn.setVisible(false); backBtn.setVisible(true);
    }

    /**
     * Builds a fixed-size card from a background image with a number drawn over it. A Group is
     * used instead of a Table so the label can be placed at exact coordinates.
     */
    private Group createStatCardGroup(String bgPath, long value, Label.LabelStyle style, float w, float h) {
        Group card = new Group();
        card.setSize(w, h);

        // --- لایه ۱: تصویر بک‌گراند کارت ---
        Texture bgTex = getSmoothTexture(bgPath);
        Image bgImg = new Image(bgTex);
        bgImg.setSize(w, h);
        card.addActor(bgImg);

        // --- لایه ۲: لیبل (عدد کاربر) ---
        String numStr = toPersianDigits(String.valueOf(value));
        Label statLabel = new Label(numStr, style);
        statLabel.setFontScale(1.9f); // تنظیم سایز فونت برای زیبایی
        // Giving the label the card's full width, with centre alignment, keeps numbers of any
        // digit count centred horizontally.
        statLabel.setSize(w, statLabel.getPrefHeight());
        statLabel.setAlignment(Align.center);

        // موقعیت Y=50 یعنی ۵۰ پیکسل از پایین ظرف. هر عددی کوچکتر باشد به پایین‌تر می‌رود و بالعکس.
        statLabel.setPosition(0, 50);

        card.addActor(statLabel);

        return card;
    }

    /**
     * Returns 0 for a null or empty date, an unparsable date, or an expiry today or earlier.
     * Otherwise it returns whole days, truncated. For example, an expiry ten days ahead gives 10.
     */
    private long calculateRemainingDays(String e) {
        if (e == null || e.isEmpty()) return 0;

        // تبدیل رشته ورودی از اعداد فارسی به انگلیسی
        String s = toEnglishDigits(e);

        // استفاده از فرمت میلادی ساده تا از مشکلات تبدیل جلوگیری شود
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        try {
            // تبدیل رشته تاریخ انقضا به شیء آبجکت
            Date expiryDate = sdf.parse(s);

            // دریافت تاریخ دقیق امروز و حذف ساعت و دقیقه برای محاسبه دقیق صبح به صبح
            Date currentDate = sdf.parse(sdf.format(new Date()));

            if (expiryDate != null) {
                long diffInMillies = expiryDate.getTime() - currentDate.getTime();
                if (diffInMillies > 0) {
                    // تبدیل اختلاف زمانی به روز
                    return TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
                }
            }
        } catch (ParseException pe) {
            // A parse error is only printed, and the method falls through to return 0.
            System.out.println("خطا: " + pe.getMessage());
        }

        return 0;
    }

    /**
     * Replaces each Extended Arabic-Indic digit (U+06F0 to U+06F9) with its ASCII digit and leaves
     * every other character as it is. Null becomes an empty string.
     */
    public String toEnglishDigits(String p) {
        if (p == null) return "";
        return p.replace("\u06f0", "0").replace("\u06f1", "1").replace("\u06f2", "2").replace("\u06f3", "3")
            .replace("\u06f4", "4").replace("\u06f5", "5").replace("\u06f6", "6").replace("\u06f7", "7")
            .replace("\u06f8", "8").replace("\u06f9", "9");
    }

    /**
     * The reverse of toEnglishDigits. Null gives an empty string, so callers never get null.
     */
    private String toPersianDigits(String s) {
        if (s == null) return "";
        return s.replace("0", "\u06f0").replace("1", "\u06f1").replace("2", "\u06f2").replace("3", "\u06f3")
            .replace("4", "\u06f4").replace("5", "\u06f5").replace("6", "\u06f6").replace("7", "\u06f7")
            .replace("8", "\u06f8").replace("9", "\u06f9");
    }

    @Override
    protected void buildFooter() {
        Table footer = new Table();
        footer.setFillParent(true);
        footer.bottom().padBottom(30).padLeft(40).padRight(40);

        // موقعیت‌دهی: مستقیم و بدون کادر اضافی از لایه بک‌گراند
        Texture privTex = getSmoothTexture("ui/privacy.png");
        // If the privacy image has not loaded, an empty 240-wide cell keeps the version label at
        // the same place.
        if (privTex != null) {
            Image privBtn = new Image(privTex);
            privBtn.setOrigin(Align.center);
            privBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent e, float x, float y) {
                    playSound();
                    privBtn.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f),
                        Actions.scaleTo(1f, 1f, 0.1f), Actions.run(() -> Gdx.net.openURI("https://app.example/privacy.html"))));
                }
            });
            footer.add(privBtn).size(240, 67).left().padRight(20);
        } else {
            footer.add().width(240).left().padRight(20);
        }

        Label.LabelStyle versionStyle = new Label.LabelStyle(AppAssets.persianFontRegular, Color.WHITE);
        Label versionLbl = new Label("ver:2.1", versionStyle);
        versionLbl.setFontScale(1.2f);
        footer.add(versionLbl).left();

        footer.add().expandX();

        // Unlike getSmoothTexture, these fetch straight from the asset manager, so both checkbox
        // textures must already be loaded when the footer is built.
        Texture checkTex = AppAssets.manager.get("ui/check.png", Texture.class);
        Texture uncheckTex = AppAssets.manager.get("ui/uncheck.png", Texture.class);
        Preferences prefs = Gdx.app.getPreferences("aldalin_settings");
        // Music defaults to on when the preference has never been written.
        boolean isMusicOn = prefs.getBoolean("music_on", true);

        Image checkBox = new Image(isMusicOn ? checkTex : uncheckTex);
        Label.LabelStyle musicStyle = new Label.LabelStyle(AppAssets.persianFontRegular, Color.WHITE);
        Label musicLbl = new Label(" \ufeea\ufee3\ufe8e\ufee7\ufeae\ufe91 \ufead\ufea9 \ufeea\ufee8\ufbff\ufee3\ufeaf \ufbfc\ufea9\ufeee\ufee0\ufee3 \ufeb6\ufea8\ufb58", musicStyle);

        checkBox.addListener(new ClickListener() {
            @Override public void clicked(InputEvent e, float x, float y) {
                playSound();
                // The current value is read again from preferences on each click, not from the
                // value captured at build time, so repeated clicks keep alternating correctly.
                boolean wasMusicOn = prefs.getBoolean("music_on", true);
                boolean musicNowOn = !wasMusicOn;
                prefs.putBoolean("music_on", musicNowOn);
                prefs.flush();
                if (musicNowOn) {
                    checkBox.setDrawable(new TextureRegionDrawable(checkTex));
                    // Background music is played or paused only if the asset is loaded. The
                    // preference and the checkbox image change either way.
                    if (AppAssets.manager.isLoaded("audio/assets/bg_music.mp3")) AppAssets.manager.get("audio/assets/bg_music.mp3", Music.class).play();
                } else {
                    checkBox.setDrawable(new TextureRegionDrawable(uncheckTex));
                    if (AppAssets.manager.isLoaded("audio/assets/bg_music.mp3")) AppAssets.manager.get("audio/assets/bg_music.mp3", Music.class).pause();
                }
            }
        });
        footer.add(musicLbl).right().padRight(15);
        footer.add(checkBox).size(60, 60).right();
        stage.addActor(footer);
    }

    private void setupBillingListener() {
        // Without a billing manager no listener is registered, so only the code panel's zero-price
        // path can change subscription state on this screen.
        if (game.billingManager == null) return;

        game.billingManager.setBillingListener(new BillingManager.BillingListener() {
            @Override
            public void onSubscriptionStatusChecked(boolean isActive) {
                Gdx.app.postRunnable(() -> {
                    // A store status check sets the subscription to whatever the store reports,
                    // passing 0 as the second argument, then rebuilds the visible panel.
                    game.saveManager.setSubscriptionStatus(isActive, 0);
                    updateUIBasedOnSubscription();
                });
            }

            @Override
            public void onPurchaseSucceeded(String sku) {
                // A successful purchase follows the same steps as the zero-price discount: mark
                // active with 365, sync, refresh the panels and report analytics. The SKU is not
                // inspected.
                Gdx.app.postRunnable(() -> {
                    game.saveManager.setSubscriptionStatus(true, 365);
                    game.saveManager.forceServerSync(); // ذخیره فوری وضعیت موفق روی سرور
                    updateUIBasedOnSubscription();
                    AnalyticsManager.sendDataToGoogleSheet(game.saveManager, game);
                });
            }

            @Override
            public void onPurchaseFailed(String error) {
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        // Only the two textures this screen created are disposed. Textures fetched from the asset
        // manager belong to that manager and are left alone.
        if (bgTexture != null) bgTexture.dispose();
        if (cursorTexture != null) cursorTexture.dispose();
    }
}
