/*
 * Builds a scene2d overlay that keeps the player's avatar, a star counter, a trophy icon and a
 * navigation button in the top-right corner of the stage. Star totals are shown by counting:
 * animateStarsTo sets a target, and act moves a fractional displayed value toward it each frame,
 * playing a tick and writing the truncated value as Persian digits. spawnReward flies pooled star
 * images to the star or trophy icon and credits each image's share as it lands. Layout is redone
 * in act whenever the stage size changes. setMainMenuMode, setNavigationMode and hideAll switch
 * modes by fading actors and toggling which ones take touches.
 */
package ir.aldalin.game.managers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.screens.AvatarScreen;
import ir.aldalin.game.screens.BalloonTransitionScreen;
import ir.aldalin.game.screens.BaseScreen;

/**
 * Sized to the whole stage and kept at (0,0), so child positions are measured from the stage's
 * lower-left corner.
 */
public class GlobalHud extends Group {
    private final AldalinGame game;
    /**
     * A 200 by 200 group that anchors the rest of the layout; its children are rebuilt by
     * refreshAvatar or replaced by setAvatarUI.
     */
    private Group avatarGroup;

    // Stars & Score
    private Group starGroup;
    private Label scoreLabel;
    private Image trophyImage; // Directly managed icon

    /**
     * Run by a navButton click after its press animation and sound; if it is null the click only
     * animates and plays the sound.
     */
    public Runnable onNavAction;

    private int totalStars = 0;
    private int totalScore = 0;

    // Animation States
    private float currentDisplayedStars = 0;
    /**
     * The value the count is heading to; addStars raises this, not the displayed value.
     */
    private int targetStars = 0;
    /**
     * Stars per second, set so that the gap between the displayed and target values closes in
     * COUNT_DURATION seconds.
     */
    private float starCountSpeed = 0;
    private float soundTimer = 0;
    private static final float COUNT_DURATION = 2.0f; // مدت زمان شمارش انیمیشن

    private Image navButton;
    /**
     * The -1 sentinel can never match a real stage size, so the first act that has a stage always
     * runs the layout.
     */
    private float lastWidth = -1;
    private float lastHeight = -1;

    public GlobalHud(AldalinGame game) {
        this.game = game;
        // Lets taps pass through the full-stage group itself, so only its children receive them.
        this.setTouchable(Touchable.childrenOnly);

        // آواتار کاربر
        this.avatarGroup = createAvatarGroupBase(200f);
        this.addActor(avatarGroup);
        // Must come after the group is created, because refreshAvatar returns early when
        // avatarGroup is null and sizes its images from the group's width.
        refreshAvatar();

        // گروه ستاره‌ها و پس‌زمینه
        buildStarGroup();

        // آیکون جام افتخار (Cups)
        Texture trophyTex = AppAssets.manager.get("ui/cups.png", Texture.class);
        // Linear filtering keeps the icon smooth, since it is drawn scaled and pulsed.
        trophyTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        trophyImage = new Image(trophyTex);
        trophyImage.setSize(140f, 140f);
        this.addActor(trophyImage);

        // تنظیم اولیه آلفا و مخفی‌سازی (Intro Sequence)
        avatarGroup.getColor().a = 0;
        // The star group and the trophy start both transparent and invisible; showProfileElements
        // (or, for the stars, animateStarsTo) brings them back.
        starGroup.getColor().a = 0;
        trophyImage.getColor().a = 0;

        starGroup.setVisible(false);
        trophyImage.setVisible(false);

        // دکمه ناوبری
        navButton = new Image();
        navButton.setOrigin(Align.center);
        navButton.setSize(140f, 140f);
        navButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Press feedback shrinks the button to 90% and back over 0.2 s in total.
                navButton.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.1f)));
                // The sound is played only if it is loaded, because AssetManager.get throws for an
                // asset that is not loaded.
                if (AppAssets.manager.isLoaded("audio/assets/click.mp3"))
                    AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(1.0f);
                if (onNavAction != null) onNavAction.run();
            }
        });
        navButton.getColor().a = 0f;
        // Stays transparent and untouchable until setNavigationMode, so it cannot be tapped while
        // hidden.
        navButton.setTouchable(Touchable.disabled);
        this.addActor(navButton);

        // Lays out for a 1080 by 2400 screen until act sees the real stage size.
        updatePositions(BaseScreen.WORLD_WIDTH, BaseScreen.WORLD_HEIGHT);
    }

    /**
     * Children are added in the order background, label, icon, so the star icon is drawn on top.
     */
    private void buildStarGroup() {
        starGroup = new Group();
        starGroup.setOrigin(Align.center);

        Texture bgTex = AppAssets.manager.get("ui/bk_star.png", Texture.class);
        bgTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Image starBg = new Image(bgTex);

        Texture starIconTex = AppAssets.manager.get("ui/star.png", Texture.class);
        starIconTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Image starIcon = new Image(starIconTex);

        starBg.setSize(240, 110);
        starGroup.setSize(240, 110);
        starIcon.setSize(92, 92);
        // Places the icon on the right, from x 138 to 230 of the 240-wide pill, and centres it
        // vertically: (110 - 92) / 2 = 9.
        starIcon.setPosition(138f, 9f);

        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = AppAssets.persianFontRegular;
        labelStyle.fontColor = Color.valueOf("#7132B0");

        // نمایش اولیه عدد صفر فارسی (۰)
        scoreLabel = new Label("۰", labelStyle);
        scoreLabel.setAlignment(Align.center);

        // Scales the font so its cap height becomes 35 px; for a cap height of 70 the scale is
        // 0.5. Scaling is skipped when the font is missing or reports a zero line height.
        if (AppAssets.persianFontRegular != null && AppAssets.persianFontRegular.getLineHeight() > 0) {
            float targetTextHeight = 35f;
            float scale = targetTextHeight / AppAssets.persianFontRegular.getCapHeight();
            scoreLabel.setFontScale(scale);
        }

        // The label fills x 10 to 138, left of the icon, at the full pill height, and centres the
        // number in that box.
        scoreLabel.setSize(128, 110);
        scoreLabel.setPosition(10f, 0f);

        starGroup.addActor(starBg);
        starGroup.addActor(scoreLabel);
        starGroup.addActor(starIcon);

        this.addActor(starGroup);
    }

    // تابع کمکی برای تبدیل انگلیسی به فارسی
    private String toPersianNumbers(int number) {
        // Each ASCII digit is mapped by its offset from '0' as an index into the table; any other
        // character, such as the minus sign of a negative number, is copied unchanged.
        String[] persianDigits = {"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(number).toCharArray()) {
            if (c >= '0' && c <= '9') {
                sb.append(persianDigits[c - '0']);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // فراخوانی انیمیشن شمارش تا مقدار هدف
    public void animateStarsTo(int amount) {
        // The speed is only computed for an increase. A lower or equal target jumps there at once,
        // and the counting branch in act stays idle.
        this.targetStars = amount;
        starGroup.setVisible(true);
        starGroup.getColor().a = 1f;

        if (targetStars > currentDisplayedStars) {
            // If displayed is 12 and target is 52, the speed is 20 per second. Calling again
            // mid-count recomputes the speed from the current displayed value, so the remaining
            // gap always takes another full COUNT_DURATION.
            starCountSpeed = (targetStars - currentDisplayedStars) / COUNT_DURATION;
        }
        else {
            // اگر مقدار هدف کمتر یا برابر است، آپدیت سریع
            currentDisplayedStars = targetStars;
            if (scoreLabel != null) scoreLabel.setText(toPersianNumbers((int)currentDisplayedStars));
        }
    }

    /**
     * Advances the star count and the tick sound, then re-runs the layout when the stage size has
     * changed.
     */
    @Override
    public void act(float delta) {
        // Runs first so that child actions, such as pulses, fades and flying stars, advance every
        // frame.
        super.act(delta);

        // آپدیت انیمیشن شمارش اعداد
        if (currentDisplayedStars < targetStars) {
            // The last step can overshoot the target; it is clamped below.
            currentDisplayedStars += starCountSpeed * delta;
            soundTimer += delta;

            // پخش صدای دینگ
            if (soundTimer >= 0.1f) {
                // Plays at most one tick per frame and at most about ten per second. The timer is
                // only reset when it plays, so leftover time carries into the next count.
                soundTimer = 0; // ریست تایمر
                if (AppAssets.manager.isLoaded("audio/assets/ding.mp3"))
                    AppAssets.manager.get("audio/assets/ding.mp3", Sound.class).play(0.3f);
            }

            // اتمام شمارش
            if (currentDisplayedStars >= targetStars) {
                // The clamp comes before the label update, so the last frame shows the exact
                // target, followed by a 110% pulse.
                currentDisplayedStars = targetStars;
                starGroup.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f)));
            }
            // آپدیت لیبل
            if (scoreLabel != null) scoreLabel.setText(toPersianNumbers((int)currentDisplayedStars));
        }

        if (getStage() != null) {
            float currentW = getStage().getWidth();
            float currentH = getStage().getHeight();
            // Layout runs only when the stage size differs from the last one applied, not on every
            // frame.
            if (lastWidth != currentW || lastHeight != currentH) {
                lastWidth = currentW;
                lastHeight = currentH;
                this.setSize(currentW, currentH);
                this.setPosition(0, 0);
                updatePositions(currentW, currentH);
            }
        }
    }

    /**
     * Chains the actors leftward from the top-right corner with a 60 px margin. For 1080 by 2400:
     * avatar at (820, 2140); star group x = 820 - 240 - 30 = 550, y = 2140 + 45 = 2185; trophy x =
     * 550 - 140 - 30 = 380, y = 2185 - 15 = 2170; navButton at (880, 2200), over the avatar's
     * area.
     */
    private void updatePositions(float width, float height) {
        final float MARGIN = 60f;

        if (avatarGroup != null)
            avatarGroup.setPosition(width - avatarGroup.getWidth() - MARGIN, height - avatarGroup.getHeight() - MARGIN);
        if (navButton != null)
            navButton.setPosition(width - navButton.getWidth() - MARGIN, height - navButton.getHeight() - MARGIN);

        if (starGroup != null && avatarGroup != null) {
            float starYOffset = (avatarGroup.getHeight() - starGroup.getHeight()) / 2f;
            starGroup.setPosition(avatarGroup.getX() - starGroup.getWidth() - 30f, avatarGroup.getY() + starYOffset);
        }

        if (trophyImage != null && starGroup != null) {
            float trophyYOffset = (starGroup.getHeight() - trophyImage.getHeight()) / 2f;
            trophyImage.setPosition(starGroup.getX() - trophyImage.getWidth() - 30f, starGroup.getY() + trophyYOffset);
        }
    }

    /**
     * Clicking pulses the group and plays the click sound. It then opens AvatarScreen through
     * BalloonTransitionScreen, but not when the current screen is already one of those, so
     * repeated taps do not start new transitions.
     */
    private Group createAvatarGroupBase(float size) {
        final Group g = new Group();
        g.setSize(size, size);
        // Centring the origin makes the press pulse scale around the middle of the avatar.
        g.setOrigin(size / 2, size / 2);
        g.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                g.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.1f)));
                if (AppAssets.manager.isLoaded("audio/assets/click.mp3"))
                    AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(1.0f);

                Screen currentScreen = game.getScreen();
                if (!(currentScreen instanceof AvatarScreen) && !(currentScreen instanceof BalloonTransitionScreen)) {
                    game.setScreen(new BalloonTransitionScreen(game, currentScreen, new AvatarScreen(game)));
                }
            }
        });
        return g;
    }

    /**
     * Clears the group first so repeated calls do not stack images, then adds a full-size
     * background. The avatar image is drawn at 90% of the group's size, inset 5% on each side: for
     * a 200 px group that is 180 px at (10, 10).
     */
    public void refreshAvatar() {
        if (avatarGroup == null) return;
        avatarGroup.clearChildren();
        float size = avatarGroup.getWidth();

        Texture bgTex = AppAssets.manager.get("ui/profile_bg.png", Texture.class);
        bgTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        Image bg = new Image(bgTex);
        bg.setSize(size, size);
        avatarGroup.addActor(bg);

        // Without the isAvatarCreated flag a fixed default image is used; otherwise the image path
        // is built from the saved appearance fields.
        Preferences prefs = Gdx.app.getPreferences("aldalin_profile");
        boolean isCreated = prefs.getBoolean("isAvatarCreated", false);
        String pathToLoad;

        if (!isCreated) {
            pathToLoad = "avatar/boy_lb1.png";
            Texture tex = AppAssets.manager.get(pathToLoad, Texture.class);
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Image img = new Image(tex);
            float imgSize = size * 0.9f;
            img.setSize(imgSize, imgSize);
            float offset = size * 0.05f;
            img.setPosition(offset, offset);
            avatarGroup.addActor(img);
        } else {
            // These defaults apply to any field missing from the saved profile.
            String gender = prefs.getString("gender", "boy");
            String skin = prefs.getString("skin", "l");
            String hairColor = prefs.getString("hairColor", "b");
            int style = prefs.getInteger("hairStyle", 1);
            boolean hasGlasses = prefs.getBoolean("hasGlasses", false);

            pathToLoad = AppAssets.getAvatarPath(gender, skin, hairColor, style);
            // The path is passed to AppAssets.loadTextureNow before manager.get is asked for
            // it.
            AppAssets.loadTextureNow(pathToLoad);
            Texture tex = AppAssets.manager.get(pathToLoad, Texture.class);
            tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Image img = new Image(tex);
            float imgSize = size * 0.9f;
            img.setSize(imgSize, imgSize);
            float offset = size * 0.05f;
            img.setPosition(offset, offset);
            avatarGroup.addActor(img);

            if (hasGlasses) {
                // The path is built from the gender string, so "boy" gives "avatar/boyglass.png";
                // the glasses are added last with the same bounds so they are drawn over the face.
                String glassesPath = "avatar/" + gender + "glass.png";
                AppAssets.loadTextureNow(glassesPath);
                Texture gTex = AppAssets.manager.get(glassesPath, Texture.class);
                gTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                Image gImg = new Image(gTex);
                gImg.setSize(imgSize, imgSize);
                gImg.setPosition(offset, offset);
                avatarGroup.addActor(gImg);
            }
        }
    }

    /**
     * Replaces everything in the avatar group, background included, with the given group stretched
     * to the group's size; a later refreshAvatar replaces it again.
     */
    public void setAvatarUI(Group externalAvatar) {
        avatarGroup.clearChildren();
        externalAvatar.setPosition(0, 0);
        externalAvatar.setSize(avatarGroup.getWidth(), avatarGroup.getHeight());
        avatarGroup.addActor(externalAvatar);
    }

    // مقدار را به هدف شمارش اضافه کرده و متد انیمیشن را صدا می‌زند
    public void addStars(int amount) {
        // Adds to the target rather than the shown value, so rewards landing mid-count pile up:
        // with target 10 and displayed 4, adding 5 gives target 15 and a speed of 5.5 per second.
        animateStarsTo(targetStars + amount);
    }
    /**
     * Adds to totalScore and pulses the trophy to 120% and back over 0.2 s.
     */
    public void addScore(int amount) {
        totalScore += amount;
        // پرش جام برای نشان دادن دریافت عنوان
        if (trophyImage != null) {
            trophyImage.addAction(Actions.sequence(Actions.scaleTo(1.2f, 1.2f, 0.1f), Actions.scaleTo(1.0f, 1.0f, 0.1f)));
        }
    }
    /**
     * The point 50 px in from the star group's right edge, at its vertical centre; with the
     * default layout this is (740, 2240). Returns (0,0) before the group exists.
     */
    public Vector2 getStarIconPosition() {
        if (starGroup == null) return new Vector2(0, 0);
        return new Vector2(starGroup.getX() + starGroup.getWidth() - 50f, starGroup.getY() + starGroup.getHeight() / 2f);
    }

    /**
     * The trophy's centre, (450, 2240) with the default layout.
     */
    public Vector2 getTrophyIconPosition() {
        if (trophyImage == null) return new Vector2(0, 0);
        return new Vector2(trophyImage.getX() + trophyImage.getWidth() / 2f, trophyImage.getY() + trophyImage.getHeight() / 2f);
    }

    /**
     * Stops fades still running from setNavigationMode or hideAll, sets alpha to 1 at once, then
     * pops the avatar, the stars and the trophy from scale 0 to 1 over 0.5 s with an overshoot.
     */
    public void showProfileElements() {
        avatarGroup.clearActions();
        starGroup.clearActions();
        trophyImage.clearActions();
        avatarGroup.addAction(Actions.sequence(Actions.alpha(1f), Actions.scaleTo(0, 0), Actions.scaleTo(1, 1, 0.5f, Interpolation.swingOut)));
        starGroup.setVisible(true);
        starGroup.addAction(Actions.sequence(Actions.alpha(1f), Actions.scaleTo(0, 0), Actions.scaleTo(1, 1, 0.5f, Interpolation.swingOut)));
        trophyImage.setVisible(true);
        trophyImage.addAction(Actions.sequence(Actions.alpha(1f), Actions.scaleTo(0, 0), Actions.scaleTo(1, 1, 0.5f, Interpolation.swingOut)));
    }

    /**
     * Splits totalAmount across count images, at least 1 each, and gives the remainder to the last
     * one: count 4 and total 10 give 2, 2, 2, 4; count 5 and total 3 give 1, 1, 1, 1, -1. Either
     * way the sum equals totalAmount. count must be positive, since zero divides by zero. The
     * target point is read once, at the start.
     */
    public void spawnReward(int count, int totalAmount, boolean isStar, float startX, float startY, Runnable onAllArrived) {
        Vector2 target = isStar ? getStarIconPosition() : getTrophyIconPosition();
        int amountPerStar = Math.max(1, totalAmount / count);
        int remainder = totalAmount - (amountPerStar * count);

        for (int i = 0; i < count; i++) {
            Image starImg = game.getAssetPool().obtainStarImage();
            starImg.setPosition(startX, startY);
            this.addActor(starImg);

            // Each image first bursts to a random point within 200 px of the start on each axis.
            float burstX = startX + (float) (Math.random() * 400 - 200);
            float burstY = startY + (float) (Math.random() * 400 - 200);

            final boolean isLast = (i == count - 1);
            final int finalAmount = amountPerStar + (isLast ? remainder : 0);

            // Image i lands 1.2 + 0.04i seconds after the spawn: a 0.4 s burst, a 0.2 + 0.04i s
            // wait, then a 0.6 s flight. The last image lands last, which is why it alone fires
            // onAllArrived.
            starImg.addAction(Actions.sequence(
                Actions.parallel(
                    Actions.moveTo(burstX, burstY, 0.4f, Interpolation.circleOut),
                    Actions.scaleTo(1.3f, 1.3f, 0.2f)
                ),
                Actions.delay(i * 0.04f + 0.2f),
                Actions.parallel(
                    Actions.moveTo(target.x, target.y, 0.6f, Interpolation.swingIn),
                    Actions.scaleTo(0.3f, 0.3f, 0.6f)
                ),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // Crediting on arrival makes the counter climb as each image lands.
                        if (isStar) addStars(finalAmount);
                        else addScore(finalAmount);

                        // Detached from the stage before it goes back to the pool, so the pooled
                        // image is no longer drawn.
                        starImg.remove();
                        game.getAssetPool().freeStarImage(starImg);

                        if (isLast && onAllArrived != null) {
                            onAllArrived.run();
                        }
                    }
                })
            ));
        }
    }

    /**
     * The icon path must already be loaded in the asset manager. Fades out the profile elements,
     * moves touch from the avatar to the button, and pops the button in.
     */
    public void setNavigationMode(String btnIcon, Runnable onBtnClick) {
        this.onNavAction = onBtnClick;
        Texture btnTex = AppAssets.manager.get(btnIcon, Texture.class);
        navButton.setDrawable(new TextureRegionDrawable(btnTex));
        avatarGroup.setTouchable(Touchable.disabled);
        avatarGroup.addAction(Actions.fadeOut(0.3f));
        starGroup.addAction(Actions.fadeOut(0.3f));
        trophyImage.addAction(Actions.fadeOut(0.3f));
        navButton.setTouchable(Touchable.enabled);
        // Stops a fade still running from setMainMenuMode or hideAll, which would otherwise work
        // against the alpha set below.
        navButton.clearActions();
        navButton.addAction(Actions.sequence(Actions.alpha(1f), Actions.scaleTo(0, 0), Actions.scaleTo(1, 1, 0.5f, Interpolation.swingOut)));
    }

    /**
     * Fades and disables the button, gives touch back to the avatar, and re-shows the avatar and
     * stars.
     */
    public void setMainMenuMode() {
        navButton.setTouchable(Touchable.disabled);
        navButton.addAction(Actions.fadeOut(0.3f));
        avatarGroup.setTouchable(Touchable.enabled);
        showProfileElements();
    }

    /**
     * Disables both tap targets and fades all four actors out over 0.3 s.
     */
    public void hideAll() {
        avatarGroup.setTouchable(Touchable.disabled);
        navButton.setTouchable(Touchable.disabled);
        avatarGroup.addAction(Actions.fadeOut(0.3f));
        starGroup.addAction(Actions.fadeOut(0.3f));
        trophyImage.addAction(Actions.fadeOut(0.3f));
        navButton.addAction(Actions.fadeOut(0.3f));
    }
}
