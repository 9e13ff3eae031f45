/*
 * Builds and runs the app's main menu: a cover-scaled background that follows the last chosen
 * letter, a centre button that slides up two letter-grid panels, a footer with a parental-gate
 * button and a lesson shortcut, and an avatar that plays guide audio. buildStage and buildFooter
 * create the actors, show refreshes the background and may cover everything with an update banner,
 * and onTransitionCompleted animates the stars and plays the greeting once per process. render
 * drives a 10-second idle timer that shows a pointing hand once, persisted in the aldalin_profile
 * preferences, which the constructor and the click handlers also read and write. Letter clicks
 * save the choice and hand off to a BalloonTransitionScreen leading to IslandRoadmapScreen.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.LetterData;
import ir.aldalin.game.managers.AppAssets;
import ir.aldalin.game.managers.NarrationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Greeting, idle hand and menu state live in instance fields, while hasPlayedSessionGreeting is
 * static so it carries over when a new MainMenuScreen is built.
 */
public class MainMenuScreen extends BaseScreen {

    public static final String STORY_JSON = "data/story.json";

    /**
     * Static, so once one instance plays the greeting in onTransitionCompleted, later instances in
     * the same process skip it.
     */
    public static boolean hasPlayedSessionGreeting = false;

    private boolean hasResolvedSessionGreeting = false;

    /**
     * Sized in setupMainUI, while its drawable is set later by updateDynamicBackground on each
     * show.
     */
    private Image backgroundImage;
    private Image centerMenuBtn;
    /**
     * True between an opening and a closing call of toggleMenu; render, the dim layer's click
     * handler and toggleMenu itself branch on it.
     */
    private boolean isMenuOpen = false;
    private Image dimLayer;
    private Table whiteMenuPanel;
    private Table purpleMenuPanel;
    private Group mainUIGroup;
    /**
     * Loaded straight from a file rather than through AppAssets.manager, so this screen owns it
     * and disposes it when replaced or in dispose.
     */
    private Texture dynamicBgTexture;
    /** The 1x1 textures of the dim layer and of the update banner's layer, made by this screen. */
    private Texture dimTex, updateDimTex;
    private Image localYouzin;
    /**
     * Starts as the intro clip from setupLocalYouzin and is swapped for the greeting clip by
     * playSessionGreeting, so toggleGuideAudio plays whichever clip was stored last.
     */
    private Music currentGuideMusic;

    private final float EXTRA_HEIGHT = 500f;
    private final float PURPLE_VISIBLE_HEIGHT = 450f;
    private final float WHITE_VISIBLE_HEIGHT = 1450f;
    /**
     * Each panel is 500 taller than its visible part because toggleMenu opens both at y = -500,
     * leaving that extra strip below the screen edge; purple is 450 + 500 = 950 tall with 450
     * showing.
     */
    private final float PURPLE_TOTAL_HEIGHT = PURPLE_VISIBLE_HEIGHT + EXTRA_HEIGHT;
    private final float WHITE_TOTAL_HEIGHT = WHITE_VISIBLE_HEIGHT + EXTRA_HEIGHT;
    /**
     * Seconds without a touch, counted only while the menu is closed and the hand has never been
     * shown.
     */
    private float idleTimer = 0f;
    private Image handGuideImage;
    private boolean isIdleHandVisible = false;
    /**
     * Loaded from preferences in the constructor so the hand appears at most once across launches.
     */
    private boolean hasSeenMainMenuHand = false;

    /**
     * Native size of the background art, the base for the cover scale in setupMainUI.
     */
    private final float ORIGINAL_BG_WIDTH = 1080f;
    private final float ORIGINAL_BG_HEIGHT = 2400f;

    /**
     * One menu word: the text shown in the footer label and the audio file played when it is
     * selected.
     */
    private static class WordData {
        String text;
        String audioPath;
    }
    private List<WordData> currentLetterWords;
    /**
     * Index into currentLetterWords of the word now shown; reset to 0 whenever the list is
     * reloaded.
     */
    private int currentWordIndex = 0;

    public MainMenuScreen(AldalinGame game) {
        super(game);
        // Reads the hand flag before any render call can start the idle timer.
        Preferences prefs = Gdx.app.getPreferences("aldalin_profile");
        hasSeenMainMenuHand = prefs.getBoolean("has_seen_main_menu_hand", false);
        // Listener on the stage root sees each touch; returning false leaves the touch unclaimed
        // so buttons and panels still get it.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                resetIdleTimer(); return false;
            }
        });
    }

    /**
     * Plays the greeting clip only if the path resolves and the clip is already loaded, otherwise
     * it does nothing. It stops a playing clip first so two clips never overlap, pulses
     * localYouzin while the clip plays and settles it back to scale 1 when the clip ends.
     */
    private void playSessionGreeting() {
        String guidePath = NarrationManager.resolveGreetingAudioPath();
        if (guidePath == null || !AppAssets.manager.isLoaded(guidePath, Music.class)) {
            return;
        }

        if (currentGuideMusic != null && currentGuideMusic.isPlaying()) {
            currentGuideMusic.stop();
        }

        // Replacing the field means a later tap on the avatar toggles this greeting, not the intro
        // clip.
        currentGuideMusic = AppAssets.manager.get(guidePath, Music.class);
        currentGuideMusic.play();

        if (localYouzin != null) {
            localYouzin.clearActions();
            localYouzin.addAction(Actions.forever(Actions.sequence(
                Actions.scaleTo(1.1f, 1.1f, 0.4f, Interpolation.sine),
                Actions.scaleTo(1.0f, 1.0f, 0.4f, Interpolation.sine)
            )));
        }

        currentGuideMusic.setOnCompletionListener(music -> {
            if (localYouzin != null) {
                localYouzin.clearActions();
                localYouzin.addAction(Actions.scaleTo(1.0f, 1.0f, 0.2f));
            }
        });
    }

    /**
     * Actors added later draw on top, so the order is: menu UI, then the dim layer, then the white
     * panel, with the purple panel topmost. Both panels must exist before setupLetterMenus fills
     * them, which is why they are created first.
     */
    @Override protected void buildStage() {
        mainUIGroup = new Group(); mainUIGroup.setSize(stage.getWidth(), stage.getHeight());
        whiteMenuPanel = new Table(); purpleMenuPanel = new Table();
        setupLocalYouzin(); setupMainUI(); setupDimLayer(); setupLetterMenus();
        stage.addActor(mainUIGroup); stage.addActor(dimLayer); stage.addActor(whiteMenuPanel); stage.addActor(purpleMenuPanel);
        if (game.globalHud != null) {
            game.globalHud.setMainMenuMode();
        }
    }

    /**
     * Places the 200x200 avatar 60 units from the top-left corner; on a 2400-tall stage its y is
     * 2400 - 200 - 60 = 2140. It goes into hudGroup, not mainUIGroup, so opening the menu, which
     * disables mainUIGroup, does not disable it.
     */
    private void setupLocalYouzin() {
        Texture youzinTex = AppAssets.manager.get("ui/youzinhelp.png", Texture.class);
        localYouzin = new Image(youzinTex);

        // Origin at the centre of the 200x200 size so the pulse animation scales around the
        // middle instead of the bottom-left corner.
        localYouzin.setSize(200f, 200f);
        localYouzin.setOrigin(Align.center);
        localYouzin.setPosition(60f, stage.getHeight() - localYouzin.getHeight() - 60f);

        // زندگی به آواتار می‌بخشیم
        currentGuideMusic = AppAssets.manager.get("audio/rounds/mainscreen.mp3", Music.class);
        localYouzin.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                toggleGuideAudio();
            }
        });
        hudGroup.addActor(localYouzin);
    }

    /**
     * Stops the clip and eases localYouzin back to scale 1 if it is playing; otherwise starts it
     * with an endless pulse and re-attaches a completion listener that ends the pulse. Does
     * nothing when no clip is set.
     */
    private void toggleGuideAudio() {
        if (currentGuideMusic == null) return;
        if (currentGuideMusic.isPlaying()) {
            currentGuideMusic.stop();
            localYouzin.clearActions();
            localYouzin.addAction(Actions.scaleTo(1.0f, 1.0f, 0.2f));
        } else {
            currentGuideMusic.play();
            localYouzin.addAction(Actions.forever(Actions.sequence(
                    Actions.scaleTo(1.1f, 1.1f, 0.4f, Interpolation.sine),
                    Actions.scaleTo(1.0f, 1.0f, 0.4f, Interpolation.sine)
            )));
            // Callback پایان پخش برای ریست انیمیشن
            currentGuideMusic.setOnCompletionListener(new Music.OnCompletionListener() {
                @Override public void onCompletion(Music music) {
                    localYouzin.clearActions();
                    localYouzin.addAction(Actions.scaleTo(1.0f, 1.0f, 0.2f));
                }
            });
        }
    }

    /**
     * Scales the background with the larger of the two axis ratios so it always covers the stage.
     * On 1080x1920, scale = max(1, 0.8) = 1, giving 1080x2400 at x = 0. Because y is 0, the
     * overflow is cut off at the top. The 350-unit menu button is centred horizontally, its centre
     * at a third of the height, then lowered 200; on a 1920-tall stage cmY = 640 - 175 - 200 =
     * 265.
     */
    private void setupMainUI() {
        backgroundImage = new Image();
        float bgScale = Math.max(stage.getWidth() / ORIGINAL_BG_WIDTH, stage.getHeight() / ORIGINAL_BG_HEIGHT);
        float newWidth = ORIGINAL_BG_WIDTH * bgScale; float newHeight = ORIGINAL_BG_HEIGHT * bgScale;
        backgroundImage.setSize(newWidth, newHeight);
        backgroundImage.setPosition((stage.getWidth() - newWidth) / 2f, 0f);
        mainUIGroup.addActor(backgroundImage);

        Texture menuBtnTex = AppAssets.manager.get("ui/btn_menu.png", Texture.class);
        centerMenuBtn = new Image(menuBtnTex);
        float cmSize = 350f;
        float cmX = (stage.getWidth() / 2f) - (cmSize / 2f);
        float cmY = (stage.getHeight() / 3f) - (cmSize / 2f) - 200f;
        centerMenuBtn.setSize(cmSize, cmSize); centerMenuBtn.setPosition(cmX, cmY);
        // Centre origin so the 0.9 press squeeze shrinks toward the middle.
        centerMenuBtn.setOrigin(cmSize / 2f, cmSize / 2f);
        centerMenuBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(1f);
                centerMenuBtn.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f)));
                toggleMenu();
            }
        });
        mainUIGroup.addActor(centerMenuBtn);
    }

    /**
     * Parses data/story.json on every call and returns bgImage from the first DISCOVERY round of a
     * story whose storyId matches. Returns null if the file is missing, no story matches, or the
     * round has no bgImage. A story with that id but no DISCOVERY round does not stop the search;
     * later stories are still checked.
     */
    private String getDiscoveryBgImagePath(String storyId) {
        FileHandle storyFile = Gdx.files.internal(STORY_JSON);
        if (!storyFile.exists()) return null;
        JsonReader jsonReader = new JsonReader();
        JsonValue root = jsonReader.parse(storyFile);
        for (JsonValue story : root) {
            if (story.getString("storyId", "").equals(storyId)) {
                JsonValue roundsArray = story.get("rounds");
                if (roundsArray != null) {
                    for (JsonValue round : roundsArray) {
                        if ("DISCOVERY".equals(round.getString("roundType", ""))) {
                            return round.getString("bgImage", null);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uses the last selected letter id as the story id, or "alef" without a save manager, and
     * falls back to the alef story when no path is found. If a path is found but the file is
     * missing, the bundled ui/bg.jpg is used; if both lookups return null the drawable is left as
     * it was.
     */
    private void updateDynamicBackground() {
        String targetLetterId = (game.saveManager != null) ? game.saveManager.getLastSelectedLetterId() : "alef";
        String imagePath = getDiscoveryBgImagePath(targetLetterId);
        if (imagePath == null) imagePath = getDiscoveryBgImagePath("alef");
        if (imagePath != null) {
            FileHandle fileHandle = Gdx.files.internal(imagePath);
            if (fileHandle.exists()) {
                // Disposing the old texture first keeps repeated show calls from leaving earlier
                // background textures allocated.
                if (dynamicBgTexture != null) dynamicBgTexture.dispose();
                dynamicBgTexture = new Texture(fileHandle);
                backgroundImage.setDrawable(new TextureRegionDrawable(dynamicBgTexture));
            } else {
                Gdx.app.error("MainMenuScreen", "فایل تصویر پیدا نشد: " + imagePath);
                backgroundImage.setDrawable(new TextureRegionDrawable(AppAssets.manager.get("ui/bg.jpg", Texture.class)));
            }
        }
    }

    /**
     * Zeroes the idle count and, if the hand is up, fades it out and detaches it; handGuideImage
     * is kept so showIdleGuide can attach it again.
     */
    public void resetIdleTimer() {
        idleTimer = 0f;
        if (isIdleHandVisible && handGuideImage != null) {
            handGuideImage.clearActions();
            handGuideImage.addAction(Actions.sequence(Actions.fadeOut(0.2f), Actions.removeActor()));
            isIdleHandVisible = false;
        }
    }

    /**
     * Marks the hand as seen in preferences before showing it, so it is shown at most once even if
     * the app closes while it is visible. Skipped while the menu button is missing or hidden.
     */
    private void showIdleGuide() {
        if (centerMenuBtn == null || !centerMenuBtn.isVisible()) return;
        // ثبت مشاهده انیمیشن دکمه وسط
        Preferences prefs = Gdx.app.getPreferences("aldalin_profile");
        prefs.putBoolean("has_seen_main_menu_hand", true);
        prefs.flush();
        hasSeenMainMenuHand = true;
        float targetX = centerMenuBtn.getX() + (centerMenuBtn.getWidth() / 2f);
        // Subtracting the hand's 193 height puts the top of the hand image at the button's centre,
        // with the hand hanging below it; for a 350 button at y 265 the hand's y is 265 + 175 -
        // 193 = 247.
        float targetY = centerMenuBtn.getY() + (centerMenuBtn.getHeight() / 2f) - 193f;

        if (handGuideImage == null) {
            Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
            handGuideImage = new Image(handTex);
            handGuideImage.setSize(100f, 193f);
            handGuideImage.setTouchable(Touchable.disabled);
        }
        handGuideImage.setPosition(targetX, targetY);
        // Alpha is forced back to 1 because resetIdleTimer may have left the reused image faded
        // out.
        handGuideImage.getColor().a = 1f;
        handGuideImage.clearActions();
        // Moving -15 then +15 returns the hand to its start each cycle, so the bob never drifts.
        handGuideImage.addAction(Actions.forever(Actions.sequence(
                Actions.moveBy(-15f, -15f, 0.4f, Interpolation.sine),
                Actions.moveBy(15f, 15f, 0.4f, Interpolation.sine)
        )));
        if (!handGuideImage.hasParent()) hudGroup.addActor(handGuideImage);
        isIdleHandVisible = true;
    }

    /**
     * Lays out a bottom bar 60 units above the edge: the parental-gate button on the left and, on
     * the right, an optional cycling word label next to a button for the last chosen letter. Each
     * button's 75 origin is the centre of its 150x150 cell, so the press squeeze stays centred.
     */
    @Override protected void buildFooter() {
        Table footerTable = new Table(); footerTable.bottom().padBottom(60f); footerTable.setFillParent(true);

        Texture gateTex = AppAssets.manager.get("ui/btn_parent.png", Texture.class);
        Image parentGateBtn = new Image(gateTex);
        parentGateBtn.setOrigin(75f, 75f);
        parentGateBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                parentGateBtn.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f)));
                if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play();
                // Each tap builds and adds a new gate overlay over the whole stage.
                ParentalGateOverlay overlay = new ParentalGateOverlay(game, stage.getWidth(), stage.getHeight());
                stage.addActor(overlay);
            }
        });

        String lastLetterId = (game.saveManager != null) ? game.saveManager.getLastSelectedLetterId() : "alef";
        LetterData foundLetter = null;
        // Finds the saved letter; if its id is unknown the first letter in lettersData is used,
        // and with no letters at all the button is an empty image whose click does nothing.
        for (LetterData ld : AppAssets.lettersData) {
            if (ld.id.equals(lastLetterId)) { foundLetter = ld; break; }
        }
        if (foundLetter == null && !AppAssets.lettersData.isEmpty()) {
            foundLetter = AppAssets.lettersData.get(0);
        }
        final LetterData currentLetter = foundLetter;

        Image lessonBtn;
        if (currentLetter != null) {
            Texture letterTex = AppAssets.manager.get(currentLetter.imagePath, Texture.class);
            lessonBtn = new Image(letterTex);
        } else {
            lessonBtn = new Image();
        }
        lessonBtn.setOrigin(75f, 75f);

        lessonBtn.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(1f);
                // The screen change runs inside the action sequence so the 0.2-second press
                // animation finishes before the screen switches.
                lessonBtn.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f), Actions.run(new Runnable() {
                    @Override public void run() {
                        if (currentLetter != null) {
                            if (game.saveManager != null) game.saveManager.setLastSelectedLetterId(currentLetter.id);
                            IslandRoadmapScreen nextScreen = new IslandRoadmapScreen(game, currentLetter.id);
                            // Passes this screen as the one being left, so the balloon transition
                            // can show it while moving to the roadmap.
                            BalloonTransitionScreen transitionScreen = new BalloonTransitionScreen(game, MainMenuScreen.this, nextScreen);
                            game.setScreen(transitionScreen);
                        }
                    }
                })));
            }
        });

        Table rightAreaTable = new Table();
        if (currentLetter != null) {
            // Refills currentLetterWords and resets currentWordIndex, so the label below starts on
            // the first playable word.
            loadWordsForLetter(currentLetter.id);
            // The character to paint red inside each word; an id with no mapping gives a space, so
            // no letter is highlighted.
            final char persianChar = getPersianChar(currentLetter.id);
            final BitmapFont persianFont = AppAssets.persianFont;

            // The label is only added when there is a font and at least one word whose audio file
            // exists.
            if (persianFont != null && currentLetterWords != null && !currentLetterWords.isEmpty()) {
                // Turns on colour markup so the [#RRGGBB] tags from createColoredReversedWord
                // render as colours; the font is shared through AppAssets, so the flag stays on
                // for its other users.
                persianFont.getData().markupEnabled = true;
                final Label.LabelStyle ls = new Label.LabelStyle();
                ls.font = persianFont; ls.fontColor = Color.WHITE;
                final Label wordLabel = new Label(createColoredReversedWord(currentLetterWords.get(0).text, persianChar), ls);
                wordLabel.setAlignment(Align.center); wordLabel.setTouchable(Touchable.enabled); wordLabel.setOrigin(Align.center);

                wordLabel.addListener(new ClickListener() {
                    @Override public void clicked(InputEvent event, float x, float y) {
                        if (currentLetterWords == null || currentLetterWords.isEmpty()) return;
                        wordLabel.clearActions();
                        wordLabel.addAction(Actions.sequence(Actions.scaleTo(0.85f, 0.85f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f)));
                        // Advances before playing, so the first tap plays the second word. With 3
                        // words the index goes 0→1→2→0; with one word it stays 0 and that word
                        // replays.
                        currentWordIndex = (currentWordIndex + 1) % currentLetterWords.size();
                        WordData currentWord = currentLetterWords.get(currentWordIndex);
                        wordLabel.setText(createColoredReversedWord(currentWord.text, persianChar));
                        if (currentWord.audioPath != null && !currentWord.audioPath.isEmpty()) {
                            try {
                                FileHandle file = Gdx.files.internal(currentWord.audioPath);
                                if (file.exists()) {
                                    // Creates a fresh Music per tap and disposes it when playback
                                    // ends, so taps in quick succession can overlap.
                                    Music m = Gdx.audio.newMusic(file);
                                    m.setOnCompletionListener(new Music.OnCompletionListener() {
                                        @Override public void onCompletion(Music music) { music.dispose(); }
                                    });
                                    m.play();
                                }
                            } catch(Exception e) { Gdx.app.error("MainMenu", "صدا لود نشد: " + currentWord.audioPath); }
                        }
                    }
                });
                rightAreaTable.add(wordLabel).padRight(35f).align(Align.center);
            }
        }
        // Added after the label, so the word sits to the left of the lesson button with 35 units
        // between them.
        rightAreaTable.add(lessonBtn).size(150f, 150f);

        // expandX on both cells splits the width so the gate button hugs the left and the
        // right-hand group hugs the right.
        footerTable.add(parentGateBtn).size(150f, 150f).expandX().left().padLeft(60f);
        footerTable.add(rightAreaTable).expandX().right().padRight(60f);
        mainUIGroup.addActor(footerTable);
    }

    /**
     * Stretches a 1x1 black texture over the stage. It starts fully transparent and untouchable;
     * toggleMenu turns it on, and a tap on it while the menu is open closes the menu.
     */
    private void setupDimLayer() {
        Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888); pm.setColor(0, 0, 0, 1f); pm.fill();
        dimTex = new Texture(pm); pm.dispose();
        dimLayer = new Image(dimTex); dimLayer.setSize(stage.getWidth(), stage.getHeight()); dimLayer.getColor().a = 0f; dimLayer.setTouchable(Touchable.disabled);
        dimLayer.addListener(new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) { if (isMenuOpen) toggleMenu(); } });
    }

    /**
     * Both panels start below the screen at -(height + 1000). Only letters with category "main" go
     * to the white panel and "arabic" to the purple one; other categories appear in neither.
     */
    private void setupLetterMenus() {
        Texture whiteTex = AppAssets.manager.get("ui/bg_panel_white.png", Texture.class);
        Texture purpleTex = AppAssets.manager.get("ui/bg_panel_purple.png", Texture.class);
        whiteMenuPanel.setSize(stage.getWidth(), WHITE_TOTAL_HEIGHT); whiteMenuPanel.setPosition(0, -(stage.getHeight() + 1000f));
        // Touchable with a listener so taps on empty panel areas land on the panel instead of the
        // dim layer behind it, which would close the menu.
        whiteMenuPanel.setBackground(new TextureRegionDrawable(new TextureRegion(whiteTex))); whiteMenuPanel.setTouchable(Touchable.enabled); whiteMenuPanel.addListener(new ClickListener());
        purpleMenuPanel.setSize(stage.getWidth(), PURPLE_TOTAL_HEIGHT); purpleMenuPanel.setPosition(0, -(stage.getHeight() + 1000f));
        purpleMenuPanel.setBackground(new TextureRegionDrawable(new TextureRegion(purpleTex))); purpleMenuPanel.setTouchable(Touchable.enabled); purpleMenuPanel.addListener(new ClickListener());
        List<LetterData> basicLetters = new ArrayList<LetterData>(); List<LetterData> advancedLetters = new ArrayList<LetterData>();
        for (LetterData letter : AppAssets.lettersData) { if ("main".equals(letter.category)) basicLetters.add(letter); else if ("arabic".equals(letter.category)) advancedLetters.add(letter); }

        // With the panels opened at y = -500, padBottom 990 starts the white grid 490 above the
        // screen's bottom edge, just above the purple panel's 450 visible, while purple's 530
        // starts its grid 30 above the edge.
        whiteMenuPanel.align(Align.bottom | Align.right); whiteMenuPanel.padBottom(990f).padLeft(15f).padRight(15f);
        purpleMenuPanel.align(Align.bottom | Align.right); purpleMenuPanel.padBottom(530f).padLeft(15f).padRight(15f);

        buildGrid(whiteMenuPanel, basicLetters, true, 5, 150f);
        buildGrid(purpleMenuPanel, advancedLetters, true, 5, 150f);
    }

    /**
     * Fills panel with rows of `columns` cells, splitting spare width evenly as side padding. On a
     * 1080-wide stage: available 1050, row 5 × 150 = 750, free 300, 60 per cell, sideGap 30, so
     * each cell takes 150 + 60 = 210 and five fill exactly 1050. Rows are flushed when full or at
     * the last letter.
     */
    private void buildGrid(Table panel, List<LetterData> letters, boolean reverseColumns, int columns, float size) {

        float totalRow = columns * size;
        float availableWidth = stage.getWidth() - 30f;
        float freeSpace = availableWidth - totalRow;
        float totalHGap = freeSpace / columns;
        float sideGap = totalHGap / 2f;

        List<LetterData> currentRow = new ArrayList<LetterData>();
        for (int i = 0; i < letters.size(); i++) {
            currentRow.add(letters.get(i));

            if (currentRow.size() == columns || i == letters.size() - 1) {

                // For right-to-left rows the blank cells are added before the reversed letters, so
                // a short last row lines up on the right. With 7 letters and 5 columns, row two
                // gets 3 blanks and then letters 7 and 6, putting letter 6 in the rightmost cell.
                if (reverseColumns && currentRow.size() < columns) {
                    int emptyCount = columns - currentRow.size();
                    for (int j = 0; j < emptyCount; j++) {
                        panel.add().size(size, size).pad(15f, sideGap, 15f, sideGap);
                    }
                }

                if (reverseColumns) Collections.reverse(currentRow);

                for (final LetterData letter : currentRow) {
                    // Without a save manager every letter counts as open and gets no status icon.
                    boolean isAccessible = (game.saveManager == null) || game.saveManager.canAccessLetter(letter.id);
                    Texture iconTex = AppAssets.manager.get(letter.imagePath, Texture.class);

                    final Group letterContainer = new Group();
                    letterContainer.setSize(size, size);
                    letterContainer.setOrigin(size / 2f, size / 2f);

                    Image mainImg = new Image(iconTex);
                    mainImg.setSize(size, size);
                    letterContainer.addActor(mainImg);

                    Texture statusTex = null;

                    // Only one badge is shown, in priority order: lock, then completed, then in
                    // progress.
                    if (!isAccessible) {
                        statusTex = AppAssets.manager.get("ui/lock.png", Texture.class);
                    } else if (game.saveManager != null) {
                        boolean isCompleted = game.saveManager.isLetterCompleted(letter.id);
                        boolean isInProgress = game.saveManager.isLetterInProgress(letter.id);

                        if (isCompleted) {
                            statusTex = AppAssets.manager.get("ui/ok.png", Texture.class);
                        } else if (isInProgress) {
                            statusTex = AppAssets.manager.get("ui/nok.png", Texture.class);
                        }
                    }

                    if (statusTex != null) {
                        Image statusImg = new Image(statusTex);
                        // For size 150 the badge is 57 across, centred at x = 75 - 28.5 = 46.5 and
                        // hung 19 below the cell so it overlaps the bottom edge.
                        float statusSize = size * 0.38f;
                        statusImg.setSize(statusSize, statusSize);

                        float centerX = (size / 2f) - (statusSize / 2f);
                        float lowerY = -(statusSize / 3f);

                        statusImg.setPosition(centerX, lowerY);
                        statusImg.setTouchable(Touchable.disabled);

                        letterContainer.addActor(statusImg);
                    }

                    letterContainer.addListener(new ClickListener() {
                        @Override public void clicked(InputEvent event, float x, float y) {
                            if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play(1f);
                            // Access is checked again at click time, so a letter unlocked after
                            // the grid was built opens even though it still shows the lock icon.
                            if (game.saveManager != null && !game.saveManager.canAccessLetter(letter.id)) {
                                // The shake moves +15, -30, +30, -15, a net of zero, so the icon
                                // returns to its cell.
                                letterContainer.addAction(Actions.sequence(
                                        Actions.moveBy(15f, 0f, 0.05f), Actions.moveBy(-30f, 0f, 0.05f),
                                        Actions.moveBy(30f, 0f, 0.05f), Actions.moveBy(-15f, 0f, 0.05f)
                                ));
                                ParentalGateOverlay overlay = new ParentalGateOverlay(game, stage.getWidth(), stage.getHeight());
                                stage.addActor(overlay); return;
                            }
                            letterContainer.addAction(Actions.sequence(Actions.scaleTo(0.85f, 0.85f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f), Actions.run(new Runnable() {
                                @Override public void run() {
                                    // Saving the letter first means updateDynamicBackground and
                                    // buildFooter use it the next time this screen is shown.
                                    if (game.saveManager != null) game.saveManager.setLastSelectedLetterId(letter.id);
                                    IslandRoadmapScreen nextScreen = new IslandRoadmapScreen(game, letter.id);
                                    BalloonTransitionScreen transitionScreen = new BalloonTransitionScreen(game, MainMenuScreen.this, nextScreen);
                                    game.setScreen(transitionScreen);
                                }
                            })));
                        }
                    });

                    panel.add(letterContainer).size(size, size).pad(15f, sideGap, 15f, sideGap);
                }

                if (!reverseColumns && currentRow.size() < columns) {
                    int emptyCount = columns - currentRow.size();
                    for (int j = 0; j < emptyCount; j++) {
                        panel.add().size(size, size).pad(15f, sideGap, 15f, sideGap);
                    }
                }

                // Clearing the row buffer lets the same list collect the next row.
                panel.row(); currentRow.clear();
            }
        }
    }

    /**
     * Opening disables mainUIGroup, enables the dim layer at 60% alpha, raises the white panel and
     * raises the purple one after it finishes 0.5 seconds later. Closing reverses this: the purple
     * panel drops first and the white follows after 0.2 seconds. Both open to y = -500, leaving
     * 1450 and 450 units in view.
     */
    public void toggleMenu() {
        // Closed panels go 1500 below the stage, further than the 1000 used at setup, so the
        // swingIn overshoot still ends off screen.
        float hiddenY = -(stage.getHeight() + 1500f);

        // مدیریت وضعیت حرکت و لایه محو
        if (isMenuOpen) {
            isMenuOpen = false;
            mainUIGroup.setTouchable(Touchable.enabled);
            dimLayer.setTouchable(Touchable.disabled);
            dimLayer.addAction(Actions.alpha(0f, 0.4f));

            // سریع‌تر بسته شود
            purpleMenuPanel.addAction(Actions.moveTo(0f, hiddenY, 0.4f, Interpolation.swingIn));
            // اول بنفش بیاید پایین، بعد سفید
            whiteMenuPanel.addAction(Actions.sequence(
                    Actions.delay(0.2f),
                    Actions.moveTo(0f, hiddenY, 0.5f, Interpolation.swingIn)
            ));
        } else {
            isMenuOpen = true;
            mainUIGroup.setTouchable(Touchable.disabled);
            dimLayer.setTouchable(Touchable.enabled);
            dimLayer.addAction(Actions.alpha(0.6f, 0.4f));

            // تنظیم موقعیت هدف
            float targetWhiteY = -EXTRA_HEIGHT;
            float targetPurpleY = -EXTRA_HEIGHT;

            // در صورت بالا آمدن، سفید زودتر و بنفش بعداً
            whiteMenuPanel.addAction(Actions.moveTo(0f,  targetWhiteY, 0.5f, Interpolation.swingOut));
            purpleMenuPanel.addAction(Actions.sequence(
                    Actions.delay(0.5f),
                    Actions.moveTo(0f, targetPurpleY, 0.5f, Interpolation.swingOut)
            ));
        }
    }

    @Override public void show() {
        super.show();
        // Runs on each show, not just at build time, so returning from a letter picks up the newly
        // saved choice.
        updateDynamicBackground();
        showUpdateDialog();
    }

    /**
     * Animates the HUD stars to the saved total, then plays a greeting only when no update banner
     * is pending and no instance has greeted yet in this process. The first greeting ever goes
     * through toggleGuideAudio, which plays the intro clip set in setupLocalYouzin; later ones use
     * playSessionGreeting.
     */
    @Override public void onTransitionCompleted() {
        super.onTransitionCompleted();
        if (game.saveManager != null && game.globalHud != null) {
            int finalStars = game.saveManager.profile.curriculum.totalStars;
            game.globalHud.animateStarsTo(finalStars);
        }
        if (!game.hasPendingUpdate && !hasPlayedSessionGreeting) {
            hasPlayedSessionGreeting = true;
            Preferences prefs = Gdx.app.getPreferences("aldalin_profile");
            if (!prefs.getBoolean("has_heard_main_intro", false)) {
                prefs.putBoolean("has_heard_main_intro", true); prefs.flush();
                toggleGuideAudio(); // پخش و انیمیشن معرفی اولیه
            } else {
                playSessionGreeting();
            }
        }
    }

    /**
     * When an update is pending, covers the stage with an 85% black layer whose empty click
     * listener swallows every tap, plus a 900x450 image centred on screen. There is no close
     * control, so the banner stays until the screen goes away, and a later show or update report
     * adds no second one. Any exception, such as a null store id or a missing texture, is logged
     * and no banner is added.
     */
    public void showUpdateDialog() {
        if (!game.hasPendingUpdate || updateDimTex != null) return;

        try {
            Group updateBannerGroup = new Group();
            updateBannerGroup.setSize(stage.getWidth(), stage.getHeight());

            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888); pm.setColor(0, 0, 0, 0.85f); pm.fill();
            updateDimTex = new Texture(pm); pm.dispose();
            Image dim = new Image(updateDimTex); dim.setSize(stage.getWidth(), stage.getHeight());
            dim.addListener(new ClickListener() { @Override public void clicked(InputEvent e, float x, float y) { } });

            // Chooses between two banner images by comparing targetUpdateStore with a single store
            // id; any other value gets the second image.
            String imgPath = game.targetUpdateStore.equals("myket") ? "ui/myket.png" : "ui/bazaar.png";

            Texture bTex = AppAssets.manager.get(imgPath, Texture.class);

            Image bImg = new Image(bTex);

            float btnW = 900f;
            float btnH = 450f;
            float bx = (stage.getWidth() - btnW) / 2f;
            float by = (stage.getHeight() - btnH) / 2f;
            bImg.setSize(btnW, btnH); bImg.setPosition(bx, by);

            bImg.addListener(new ClickListener() {
                @Override public void clicked(InputEvent e, float x, float y) {
                    if (game.storeClient != null) game.storeClient.openStoreForUpdate();
                }
            });

            updateBannerGroup.addActor(dim); updateBannerGroup.addActor(bImg);
            stage.addActor(updateBannerGroup);
        } catch (Exception ex) {
            Gdx.app.log("UpdateBanner", "Error displaying banner: " + ex.getMessage());
        }
    }

    /**
     * Stops the guide clip and sets the avatar scale straight to 1, since a completion listener
     * will not fire for a stopped clip.
     */
    @Override public void hide() {
        super.hide();
        if (currentGuideMusic != null && currentGuideMusic.isPlaying()) {
            currentGuideMusic.stop();
        }
        if (localYouzin != null) {
            localYouzin.clearActions();
            localYouzin.setScale(1.0f);
        }
    }

    /**
     * Only the self-loaded background and dim textures are disposed here; the guide clips belong
     * to AppAssets.manager.
     */
    @Override public void dispose() {
        super.dispose();
        if (currentGuideMusic != null && currentGuideMusic.isPlaying()) {
            currentGuideMusic.stop();
        }
        if (dynamicBgTexture != null) dynamicBgTexture.dispose();
        if (dimTex != null) dimTex.dispose();
        if (updateDimTex != null) updateDimTex.dispose();
    }

    /**
     * Clears to a light blue before drawing. While the menu is open the idle count is held at
     * zero. Otherwise it grows only until the hand is shown; once hasSeenMainMenuHand is true it
     * stops for good. At 60 fps, about 600 frames without a touch reach 10 seconds.
     */
    @Override public void render(float delta) {
        Gdx.gl.glClearColor(0.85f, 0.92f, 1f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        super.render(delta);
        if (isMenuOpen) {
            resetIdleTimer();
        } else {
            if (!isIdleHandVisible && !hasSeenMainMenuHand) {
                idleTimer += delta;
                if (idleTimer >= 10f) showIdleGuide();
            }
        }
    }

    // تابع لود کردن کلمات از JSON
    private void loadWordsForLetter(String letterId) {
        // Replaced with a new list on each call, so a missing JSON file leaves an empty list and
        // the footer skips its word label.
        currentLetterWords = new ArrayList<WordData>();
        currentWordIndex = 0;

        FileHandle jsonFile = Gdx.files.internal("data/menu_words.json");
        if (!jsonFile.exists()) return;

        JsonReader jsonReader = new JsonReader();
        JsonValue root = jsonReader.parse(jsonFile);

        for (JsonValue entry : root) {
            // Only the first entry with a matching letterId is read; the break stops the search.
            if (entry.getString("letterId", "").equals(letterId)) {
                JsonValue wordsArray = entry.get("words");
                if (wordsArray != null) {
                    for (JsonValue wObj : wordsArray) {
                        WordData wd = new WordData();
                        wd.text = wObj.getString("text", "");
                        wd.audioPath = wObj.getString("audioPath", "");
                        // فقط کلماتی که فایل صوتی‌شان واقعا وجود دارد، به چرخه اضافه شوند
                        if (wd.audioPath != null && !wd.audioPath.trim().isEmpty() && Gdx.files.internal(wd.audioPath).exists()) {
                            currentLetterWords.add(wd);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Reverses the word and swaps each letter for its joined glyph, because the font draws left to
     * right without shaping. A letter joins its preceding letter unless that one is in the
     * non-joining set, and joins the next unless it is itself non-joining. For "بد": د gets form
     * 1, final, and ب gets form 2, initial. Target letters get red markup, others white; when the
     * target is ا, آ is red too.
     */
    private String createColoredReversedWord(String text, char targetLetter) {
        if (text == null || text.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // حروف به ترتیب وارونه و با شکل اتصالی چیده می‌شوند
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);

            // تشخیص اتصال برای انتخاب شکل صحیح حرف
            boolean connectPrev = i > 0 && !"اآدذرزژو".contains(String.valueOf(text.charAt(i - 1)));
            boolean connectNext = i < text.length() - 1 && !"اآدذرزژو".contains(String.valueOf(c));

            // The form chosen here is the index that getShapedChar maps to a glyph for each
            // letter.
            int form = 0; // 0=Isolated, 1=Final, 2=Initial, 3=Medial
            if (connectPrev && connectNext) form = 3;
            else if (connectPrev) form = 1;
            else if (connectNext) form = 2;

            char shaped = getShapedChar(c, form);

            if (c == targetLetter || (targetLetter == 'ا' && c == 'آ')) {
                sb.append("[#FF0000]").append(shaped).append("[]");
            } else {
                sb.append("[#FFFFFF]").append(shaped).append("[]");
            }
        }
        return sb.toString();
    }

    /**
     * Maps a letter id to its character for highlighting; null and unknown ids give a space.
     */
    private char getPersianChar(String letterId) {
        if (letterId == null) return ' ';
        switch (letterId) {
            case "alef": return 'ا'; case "beh": return 'ب'; case "peh": return 'پ'; case "teh": return 'ت'; case "theh": return 'ث';
            case "jim": return 'ج'; case "cheh": return 'چ'; case "heh_jimi": return 'ح'; case "kheh": return 'خ'; case "dal": return 'د';
            case "zal": return 'ذ'; case "reh": return 'ر'; case "zeh": return 'ز'; case "zheh": return 'ژ'; case "sin": return 'س';
            case "shin": return 'ش'; case "sad": return 'ص'; case "zad": return 'ض'; case "tah": return 'ط'; case "zah": return 'ظ';
            case "ain": return 'ع'; case "ghain": return 'غ'; case "feh": return 'ف'; case "ghaf": return 'ق'; case "kaf": return 'ک';
            case "gaf": return 'گ'; case "lam": return 'ل'; case "mim": return 'م'; case "noon": return 'ن'; case "heh": return 'ه';
            case "vav": return 'و'; case "yeh": return 'ی';
            default: return ' ';
        }
    }

    /**
     * Returns the glyph for c in the given joining form. Letters that only join on one side have
     * only isolated and final glyphs, so forms 2 and 3 fall back to isolated. Characters not
     * listed come back unchanged.
     */
    private char getShapedChar(char c, int form) {
        switch (c) {
            // ۱. گروه الف (فقط وصل از راست)
            case 'ا':
                switch (form) { case 1: return '\uFE8E'; default: return '\uFE8D'; }
            case 'آ':
                switch (form) { case 1: return '\uFE82'; default: return '\uFE81'; }

            // ۲. گروه ب (چهار صورت کامل)
            case 'ب':
                switch (form) { case 1: return '\uFE90'; case 2: return '\uFE91'; case 3: return '\uFE92'; default: return '\uFE8F'; }
            case 'پ':
                switch (form) { case 1: return '\uFB57'; case 2: return '\uFB58'; case 3: return '\uFB59'; default: return '\uFB56'; }
            case 'ت':
                switch (form) { case 1: return '\uFE96'; case 2: return '\uFE97'; case 3: return '\uFE98'; default: return '\uFE95'; }
            case 'ث':
                switch (form) { case 1: return '\uFE9A'; case 2: return '\uFE9B'; case 3: return '\uFE9C'; default: return '\uFE99'; }

            // ۳. گروه د و ذ (فقط وصل از راست)
            case 'د': return (form == 1) ? '\uFEAA' : '\uFEA9';
            case 'ذ': return (form == 1) ? '\uFEAC' : '\uFEAB';

            // ۴. گروه ر و ز و ژ (فقط وصل از راست)
            case 'ر': return (form == 1) ? '\uFEAE' : '\uFEAD';
            case 'ز': return (form == 1) ? '\uFEB0' : '\uFEAF';
            case 'ژ': return (form == 1) ? '\uFB8B' : '\uFB8A';

            // ۵. گروه س و ش (چهار صورت کامل)
            case 'س':
                switch (form) { case 1: return '\uFEB2'; case 2: return '\uFEB3'; case 3: return '\uFEB4'; default: return '\uFEB1'; }
            case 'ش':
                switch (form) { case 1: return '\uFEB6'; case 2: return '\uFEB7'; case 3: return '\uFEB8'; default: return '\uFEB5'; }
            case 'ص':
                switch (form) { case 1: return '\uFEBA'; case 2: return '\uFEBB'; case 3: return '\uFEBC'; default: return '\uFEB9'; }
            case 'ض':
                switch (form) { case 1: return '\uFEBE'; case 2: return '\uFEBF'; case 3: return '\uFEC0'; default: return '\uFEBD'; }

            // ۶. گروه ط و ظ (چهار صورت کامل)
            case 'ط':
                switch (form) { case 1: return '\uFEC2'; case 2: return '\uFEC3'; case 3: return '\uFEC4'; default: return '\uFEC1'; }
            case 'ظ':
                switch (form) { case 1: return '\uFEC6'; case 2: return '\uFEC7'; case 3: return '\uFEC8'; default: return '\uFEC5'; }

            // ۷. گروه ع و غ (چهار صورت کامل)
            case 'ع':
                switch (form) { case 1: return '\uFECA'; case 2: return '\uFECB'; case 3: return '\uFECC'; default: return '\uFEC9'; }
            case 'غ':
                switch (form) { case 1: return '\uFECE'; case 2: return '\uFECF'; case 3: return '\uFED0'; default: return '\uFECD'; }

            // ۸. گروه ف (چهار صورت کامل فارسی)
            case 'ف':
                switch (form) { case 1: return '\uFED2'; case 2: return '\uFED3'; case 3: return '\uFED4'; default: return '\uFED1'; }

            // ۹. گروه ق (چهار صورت کامل فارسی)
            case 'ق':
                switch (form) { case 1: return '\uFED6'; case 2: return '\uFED7'; case 3: return '\uFED8'; default: return '\uFED5'; }

            // ۱۰. گروه ک
            case 'ک':
                switch (form) { case 1: return '\uFB8F'; case 2: return '\uFB90'; case 3: return '\uFB91'; default: return '\uFB8E'; }

            // ۱۱. گروه گ
            case 'گ':
                switch (form) { case 1: return '\uFB93'; case 2: return '\uFB94'; case 3: return '\uFB95'; default: return '\uFB92'; }

            // ۱۲. گروه ل (چهار صورت کامل)
            case 'ل':
                switch (form) { case 1: return '\uFEDE'; case 2: return '\uFEDF'; case 3: return '\uFEE0'; default: return '\uFEDD'; }

            // ۱۳. گروه م (چهار صورت کامل)
            case 'م':
                switch (form) { case 1: return '\uFEE2'; case 2: return '\uFEE3'; case 3: return '\uFEE4'; default: return '\uFEE1'; }

            // ۱۴. گروه ن (چهار صورت کامل)
            case 'ن':
                switch (form) { case 1: return '\uFEE6'; case 2: return '\uFEE7'; case 3: return '\uFEE8'; default: return '\uFEE5'; }

            // ۱۵. گروه ه (چهار صورت کامل)
            case 'ه':
                switch (form) { case 1: return '\uFEEA'; case 2: return '\uFEEB'; case 3: return '\uFEEC'; default: return '\uFEE9'; }

            // ۱۶. گروه و (فقط وصل از راست)
            case 'و': return (form == 1) ? '\uFEEE' : '\uFEED';

            // ۱۷. گروه چ و ح و خ و ج (چهار صورت کامل فارسی)
            case 'ج':
                switch (form) { case 1: return '\uFE9E'; case 2: return '\uFE9F'; case 3: return '\uFEA0'; default: return '\uFE9D'; }
            case 'چ':
                switch (form) { case 1: return '\uFB7B'; case 2: return '\uFB7C'; case 3: return '\uFB7D'; default: return '\uFB7A'; }
            case 'ح':
                switch (form) { case 1: return '\uFEA2'; case 2: return '\uFEA3'; case 3: return '\uFEA4'; default: return '\uFEA1'; }
            case 'خ':
                switch (form) { case 1: return '\uFEA6'; case 2: return '\uFEA7'; case 3: return '\uFEA8'; default: return '\uFEA5'; }

            // ۱۸. یای فارسی
            case 'ی':
                switch (form) {
                    case 1: return '\uFBFD';
                    case 2: return '\uFBFE';
                    case 3: return '\uFBFF';
                    default: return '\uFBFC';
                }

            default: return c;
        }
    }
}
