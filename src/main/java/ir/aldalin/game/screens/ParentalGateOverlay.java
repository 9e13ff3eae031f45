/*
 * Shows a modal overlay that asks a random multiplication question before opening the parent
 * dashboard. The constructor builds a dimmed full-size backdrop and a panel that slides up from
 * below with the equation label and a ten-digit keypad, and starts the question audio if it is
 * loaded. Each keypad tap appends a digit to currentInput; once the input has as many digits as
 * the answer, checkAnswer either switches to ParentDashboardScreen or shakes the label and clears
 * the input. Tapping the backdrop runs closeGate, which stops the audio, slides the panel away,
 * fades the overlay and removes it. Textures created here are collected in disposableTextures and
 * freed on either exit path.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.managers.AppAssets;

public class ParentalGateOverlay extends Group {

    private final AldalinGame game;
    private Group panelGroup;

    private Label equationLabel;
    /**
     * Each operand lies in 2..9, so the product is between 4 and 81 and has one or two digits.
     */
    private int num1, num2;
    /**
     * The answer's length decides when input is checked; for 7 × 8 it is "56", so the second tap
     * triggers checkAnswer.
     */
    private String expectedAnswer;
    private String currentInput = "";

    /**
     * Holds only textures this overlay creates itself; the panel texture comes from
     * AppAssets.manager and is not added here.
     */
    private Array<Texture> disposableTextures = new Array<>();
    private Music parentQuestionMusic; // Track the audio

    public ParentalGateOverlay(AldalinGame game, float width, float height) {
        this.game = game;
        setSize(width, height);

        // MathUtils.random(int, int) includes both bounds.
        num1 = MathUtils.random(2, 9);
        num2 = MathUtils.random(2, 9);
        expectedAnswer = String.valueOf(num1 * num2);

        // Dimmed Background
        Pixmap bgPix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // A single pixel of 70% black, which the Image stretches over the whole overlay.
        bgPix.setColor(new Color(0, 0, 0, 0.7f));
        bgPix.fill();
        Texture bgTex = new Texture(bgPix);
        disposableTextures.add(bgTex);
        // The pixmap can be disposed once the Texture has been built from it.
        bgPix.dispose();

        Image bg = new Image(bgTex);
        bg.setSize(width, height);
        bg.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                closeGate();
            }
        });
        addActor(bg);

        // The Sliding Panel Group (Purple themed)
        float panelHeight = 850;
        panelGroup = new Group();
        panelGroup.setSize(width, panelHeight);
        // Starts at y = -850, below the bottom edge; the moveTo action at the end of the
        // constructor brings it up to y = 0.
        panelGroup.setPosition(0, -panelHeight); // Start off screen
        addActor(panelGroup);

        Texture bgPanel = AppAssets.manager.get("ui/bg_panel_purple.png", Texture.class);
        Image panelBg = new Image(bgPanel);
        panelBg.setSize(width, panelHeight);
        panelGroup.addActor(panelBg);

        // Question Label
        Label.LabelStyle lblStyle = new Label.LabelStyle();
        lblStyle.font = AppAssets.persianFont;
        lblStyle.fontColor = Color.WHITE;

        equationLabel = new Label(toPersianNumbers(num1 + " × " + num2 + " = "), lblStyle);
        equationLabel.setFontScale(1.5f);
        equationLabel.setAlignment(Align.center);
        // With Align.center, the label's centre is placed 180 units below the panel's top.
        equationLabel.setPosition(width / 2, panelHeight - 180, Align.center);
        panelGroup.addActor(equationLabel);

        // Keypad Table
        Table keyTable = new Table();
        keyTable.setSize(width, panelHeight - 300);
        keyTable.setPosition(0, 50);

        // The first row holds 1 to 5; the second row holds 6 to 9, followed by 0.
        for (int i = 1; i <= 5; i++) keyTable.add(createNumButton(i)).size(160, 160).pad(10);
        keyTable.row();
        for (int i = 6; i <= 9; i++) keyTable.add(createNumButton(i)).size(160, 160).pad(10);
        keyTable.add(createNumButton(0)).size(160, 160).pad(10);

        panelGroup.addActor(keyTable);

        // Animations & audio
        bg.getColor().a = 0;
        // Alpha is set to zero just before this, so the backdrop fades in from fully transparent.
        bg.addAction(Actions.fadeIn(0.3f));

        panelGroup.addAction(Actions.moveTo(0, 0, 0.4f, Interpolation.swingOut));

        // Plays only if the track was preloaded; otherwise parentQuestionMusic stays null, which
        // the stop checks in checkAnswer and closeGate allow for.
        if (AppAssets.manager.isLoaded("audio/assets/parent.mp3")) {
            parentQuestionMusic = AppAssets.manager.get("audio/assets/parent.mp3", Music.class);
            parentQuestionMusic.play();
        }
    }

    private Image createNumButton(final int num) {
        // Each button loads its own texture, which is registered for disposal with the overlay's
        // other textures.
        Texture t = new Texture(Gdx.files.internal("images/numbers/" + num + ".jpg"));
        disposableTextures.add(t);
        Image btn = new Image(t);
        // A centred origin makes the tap pulse scale around the button's middle.
        btn.setOrigin(Align.center);

        btn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                btn.addAction(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 0.1f), Actions.scaleTo(1f, 1f, 0.1f)));

                // Play Click sound
                if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) {
                    AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play();
                }

                // Digits are appended as text, so a tap on 0 first still counts toward the length.
                currentInput += num;
                equationLabel.setText(toPersianNumbers(num1 + " × " + num2 + " = " + currentInput));

                // Any input of the right length is checked, so a wrong two-digit entry leads to
                // the shake and reset.
                if (currentInput.length() == expectedAnswer.length()) {
                    checkAnswer();
                }
            }
        });
        return btn;
    }

    private void checkAnswer() {
        if (currentInput.equals(expectedAnswer)) {

            // STOP the parent question audio before moving to the Dashboard
            if (parentQuestionMusic != null && parentQuestionMusic.isPlaying()) {
                parentQuestionMusic.stop();
            }

            // Play Win sound
            if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) {
                AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
            }

            // Textures are freed before the screen changes.
            disposeTextures(); // Free memory

            String storedPhone = game.saveManager.profile.system.userPhoneNumber;
            // The dashboard is told to show authentication when no phone number is stored, whether
            // it is null or empty.
            boolean showAuth = (storedPhone == null || storedPhone.isEmpty());

            game.setScreen(new ParentDashboardScreen(game, showAuth));

        } else {
            // Play Negative sound on Error
            if (AppAssets.manager.isLoaded("audio/assets/negative.mp3")) {
                AppAssets.manager.get("audio/assets/negative.mp3", Sound.class).play();
            }

            // Error - Shake animation & reset
            equationLabel.addAction(Actions.sequence(
                Actions.moveBy(20, 0, 0.05f), Actions.moveBy(-40, 0, 0.05f),
                Actions.moveBy(40, 0, 0.05f), Actions.moveBy(-20, 0, 0.05f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        currentInput = "";
                        equationLabel.setText(toPersianNumbers(num1 + " × " + num2 + " = "));
                    }
                })
            ));
        }
    }

    private void closeGate() {
        // Stop audio immediately when user cancels the gate
        if (parentQuestionMusic != null && parentQuestionMusic.isPlaying()) {
            parentQuestionMusic.stop();
        }

        // The panel slides down by its own height while the whole group fades out over the same
        // 0.3 s.
        panelGroup.addAction(Actions.moveTo(0, -panelGroup.getHeight(), 0.3f, Interpolation.pow2In));
        // Textures are disposed only after the fade has finished, and the overlay is then removed
        // from its parent.
        addAction(Actions.sequence(
            Actions.fadeOut(0.3f),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    disposeTextures(); // Free memory
                }
            }),
            Actions.removeActor()
        ));
    }

    private void disposeTextures() {
        for (Texture t : disposableTextures) {
            t.dispose();
        }
        // Clearing the array after disposal means a later call disposes nothing.
        disposableTextures.clear();
    }

    // Replaces Western digits with Persian digits
    private String toPersianNumbers(String str) {
        if (str == null) return "";
        String[] english = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        String[] persian = {"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
        for (int i = 0; i < 10; i++) str = str.replace(english[i], persian[i]);
        return str;
    }
}
