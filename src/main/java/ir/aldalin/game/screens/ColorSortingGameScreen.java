/*
 * Runs a five-round color-sorting mini-game in which the child drags item pictures from a white
 * box grid into the bin whose color matches. generateLevelData groups the asset data by color,
 * picks up to four colors and two items per color, and then calls populateDynamicUI to build the
 * bins and the draggable items. Each item's drag listener passes the drop to checkDrop, which
 * routes it to handleCorrectDrop or handleWrongDrop. sortedItems counts correct drops until
 * checkWinCondition calls onRoundWon. setupGameUI has to run before generateLevelData, because the
 * latter clears the tables the former creates.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.GameData;
import ir.aldalin.game.managers.AppAssets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ColorSortingGameScreen extends BaseMiniGameScreen {

    /**
     * Only these colors pass the filter in generateLevelData; asset colors are trimmed and
     * lowercased first, so " Red " counts as "red".
     */
    private static final List<String> VALID_BOX_COLORS = Arrays.asList(
            "black", "blue", "brown", "gray", "green", "orange", "pink", "purple", "red", "yellow"
    );

    /**
     * Holds one bin image per round color in a single row near the top of the stage.
     */
    private Table topBinsTable;
    /**
     * Item grid drawn on the white box texture; it sits inside bottomItemsTable rather than
     * directly on the stage.
     */
    private Table whiteBoxTable;
    private Table bottomItemsTable;
    /**
     * Correct drops in the current round; generateLevelData resets it and checkWinCondition
     * compares it with currentRoundItems.size().
     */
    private int sortedItems = 0;
    /**
     * Set when the last fly-in schedules onRoundWon, so items landing together win the round once.
     */
    private boolean roundWinScheduled = false;

    /**
     * Per-round lists, cleared at the start of each round; binImages is the list that checkDrop
     * hit-tests.
     */
    private ArrayList<String> currentRoundColors;
    private ArrayList<GameData> currentRoundItems;
    private ArrayList<Image> binImages;
    /**
     * Bin and item textures made by populateDynamicUI; released when the next round is built and on
     * dispose.
     */
    private final ArrayList<Texture> roundTextures = new ArrayList<>();

    public ColorSortingGameScreen(AldalinGame game, String letterId, String pinId, String gameType, GameMode gm, int difficultyLevel, int totalRounds) {
        // The round count is fixed at five, and only the first slot of roundAudioPaths is filled
        // here.
        super(game, letterId, pinId, gameType, gm, difficultyLevel, 5);
        this.totalRounds = 5;
        currentRoundColors = new ArrayList<>();
        currentRoundItems = new ArrayList<>();
        binImages = new ArrayList<>();
        this.roundAudioPaths[0] = "audio/rounds/connect.mp3";
    }

    public ColorSortingGameScreen(AldalinGame game, String letterId, String pinId, GameMode gm, int difficultyLevel, int totalRounds) {
        this(game, letterId, pinId, "ColorSorting", gm, difficultyLevel, totalRounds);
    }

    public ColorSortingGameScreen(AldalinGame game, int bookId) {
        // Book-based entry point: the pin id is "pin_" followed by the book id, in alphabet
        // mode at level 1.
        this(game, "alef", "pin_" + bookId, "ColorSorting", GameMode.ALPHABET_MODE, 1, 5);
    }

    @Override
    protected void triggerMistake() {
        super.triggerMistake();
        // The base class records the mistake first; this only adds a log line with the round
        // number.
        Gdx.app.log("Aldalin_Score", "❌ خطا در مرتب‌سازی رنگ (راند " + currentRound + ") ثبت شد.");
    }

    @Override
    protected void setupGameUI() {
        Texture bgTex = AppAssets.manager.get("ui/bg.jpg", Texture.class);
        Image bg = new Image(bgTex);
        bg.setFillParent(true);
        // The background ignores touches, so drags and taps reach the actors above it.
        bg.setTouchable(Touchable.disabled);
        stage.addActor(bg);

        // A stage-wide listener that treats any touch as play: it stops the idle hand guide and
        // removes it if shown. Returning false leaves the touch unclaimed for the actors
        // underneath.
        stage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hasPlayedOnceInRound = true;
                isIdleHandVisible = false;
                resetIdleTimer();
                if (handGuideImage != null && handGuideImage.hasParent()) {
                    handGuideImage.remove();
                }
                return false;
            }
        });

        topBinsTable = new Table();
        topBinsTable.setFillParent(true);
        topBinsTable.top().padTop(600);
        // childrenOnly lets the full-screen table pass touches through while its cells still
        // receive them.
        topBinsTable.setTouchable(Touchable.childrenOnly);

        bottomItemsTable = new Table();
        bottomItemsTable.setFillParent(true);
        bottomItemsTable.bottom().padBottom(600);
        bottomItemsTable.setTouchable(Touchable.childrenOnly);

        whiteBoxTable = new Table();
        whiteBoxTable.center();
        whiteBoxTable.setTouchable(Touchable.childrenOnly);

        Texture whiteBoxTex = AppAssets.manager.get("ui/bg_colorsorting.png", Texture.class);
        whiteBoxTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        whiteBoxTable.setBackground(new TextureRegionDrawable(whiteBoxTex));

        // The box is 1015 wide, so a row of four 236-wide item cells (944) fits inside it.
        bottomItemsTable.add(whiteBoxTable).size(1015, 532);

        stage.addActor(topBinsTable);
        stage.addActor(bottomItemsTable);
    }

    // 💡 راند فقط وقتی شروع می‌شود که این صفحه، صفحه‌ی فعال بازی باشد
    private boolean checkBalloonsGone() {
        return game.getScreen() == this;
    }

    @Override
    protected void showIdleGuide() {
        // The hand guide is shown only in round one, and only when the grid has item containers.
        if (currentRound != 1 || whiteBoxTable.getChildren().size == 0) return;

        Actor firstItemContainer = whiteBoxTable.getChildren().first();
        if (firstItemContainer instanceof Container) {
            Container<?> container = (Container<?>) firstItemContainer;
            // A Container drops its actor when the image is reparented to the stage for dragging
            // or removed after sorting, so this can be null.
            Actor imgActor = container.getActor();

            if (imgActor != null) {
                Vector2 tipPos = imgActor.localToStageCoordinates(new Vector2(imgActor.getWidth() / 2f, imgActor.getHeight() / 2f));

                // Subtracting half the hand's width (50) centers it horizontally, and subtracting
                // its height (193) puts its top on the item center. For example, a center at (400,
                // 900) places the hand at (350, 707).
                float targetX = tipPos.x - 50f;
                float targetY = tipPos.y - 193f;

                // The hand image is created once and reused on later idle prompts.
                if (handGuideImage == null) {
                    Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
                    handGuideImage = new Image(handTex);
                    handGuideImage.setSize(100f, 193f);
                    handGuideImage.setTouchable(Touchable.disabled);
                }

                handGuideImage.setPosition(targetX, targetY);

                handGuideImage.getColor().a = 1f;
                // Old actions are cleared first so repeated calls do not stack several bobbing
                // loops.
                handGuideImage.clearActions();
                handGuideImage.addAction(Actions.forever(Actions.sequence(
                        Actions.moveBy(-15f, -15f, 0.4f, Interpolation.sine),
                        Actions.moveBy(15f, 15f, 0.4f, Interpolation.sine)
                )));

                if (!handGuideImage.hasParent()) {
                    stage.addActor(handGuideImage);
                }
                handGuideImage.toFront();
                // This flag stops render from calling showIdleGuide again every frame while the
                // hand is shown.
                isIdleHandVisible = true;
            }
        }
    }

    @Override
    public void render(float delta) {
        super.render(delta);
        // The intro audio plays once per round, on the first frame the game's current screen is
        // this one; generateLevelData resets introStarted for the next round.
        if (!introStarted && checkBalloonsGone()) {
            introStarted = true;
            int idx = currentRound - 1;
            // The index is checked against the array bounds and against null, because paths for
            // later rounds may be absent.
            if (idx >= 0 && idx < roundAudioPaths.length && roundAudioPaths[idx] != null) {
                playGuideAudio(roundAudioPaths[idx]);
            }
        }

        // The idle countdown runs only in round one, after the intro has started and before any
        // touch; after ten seconds of accumulated delta it shows the hand.
        if (introStarted && currentRound == 1 && !isIdleHandVisible && !hasPlayedOnceInRound) {
            idleTimer += delta;
            if (idleTimer >= 10f) {
                showIdleGuide();
            }
        }
    }

    @Override
    protected void generateLevelData() {
        academicType = "visual";
        cognitiveType = "logic";

        resetIdleTimer();
        hasPlayedOnceInRound = false;
        // Clearing these flags lets the new round replay its intro and restart idle tracking.
        introStarted = false; // 💡 ریست کردن پرچم تایمر هوشمند برای راند جدید

        // Tables, counter and lists are cleared so that no bins or items from the previous round
        // remain.
        topBinsTable.clearChildren();
        whiteBoxTable.clearChildren();
        sortedItems = 0;
        roundWinScheduled = false;

        currentRoundColors.clear();
        currentRoundItems.clear();
        binImages.clear();
        for (Texture t : roundTextures) t.dispose();
        roundTextures.clear();

        // Groups the assets by normalized color, skipping entries whose color is blank or not in
        // VALID_BOX_COLORS.
        ArrayList<GameData> assets = AppAssets.assetsData;
        HashMap<String, ArrayList<GameData>> colorMap = new HashMap<>();

        if (assets != null) {
            for (GameData data : assets) {
                if (data.color == null || data.color.isEmpty()) continue;

                String cleanColor = data.color.trim().toLowerCase();
                if (!VALID_BOX_COLORS.contains(cleanColor)) continue;

                if (!colorMap.containsKey(cleanColor)) {
                    colorMap.put(cleanColor, new ArrayList<>());
                }

                // Removes duplicates by file path, so an image listed twice under one color counts
                // once.
                boolean isExist = false;
                for (GameData existing : colorMap.get(cleanColor)) {
                    if (existing.file.equals(data.file)) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    colorMap.get(cleanColor).add(data);
                }
            }
        }

        // Colors that have at least two distinct items are preferred, so each bin can get two
        // different pictures.
        ArrayList<String> filteredColors = new ArrayList<>();
        for (String color : colorMap.keySet()) {
            if (colorMap.get(color).size() >= 2) {
                filteredColors.add(color);
            }
        }

        // With fewer than four such colors, the pool falls back to every grouped color. For
        // example, three rich colors plus two single-item colors gives five candidates. An empty
        // map leaves the round with no bins and no items.
        if (filteredColors.size() < 4) {
            filteredColors.clear();
            filteredColors.addAll(colorMap.keySet());
        }

        Collections.shuffle(filteredColors);

        // Takes the first four colors after the shuffle, or fewer if fewer are available.
        for (int i = 0; i < 4 && i < filteredColors.size(); i++) {
            currentRoundColors.add(filteredColors.get(i));
        }

        for (String color : currentRoundColors) {
            ArrayList<GameData> itemsOfThisColor = colorMap.get(color);
            // The shuffle reorders the list stored in colorMap, which is local to this call.
            Collections.shuffle(itemsOfThisColor);

            if (itemsOfThisColor.size() >= 2) {
                currentRoundItems.add(itemsOfThisColor.get(0));
                currentRoundItems.add(itemsOfThisColor.get(1));
            } else if (itemsOfThisColor.size() == 1) {
                currentRoundItems.add(itemsOfThisColor.get(0));
                currentRoundItems.add(itemsOfThisColor.get(0));
            }
        }

        // Shuffling mixes the colors across the grid so that same-colored items are not adjacent.
        Collections.shuffle(currentRoundItems);
        populateDynamicUI();
    }

    private void populateDynamicUI() {
        // Staggers the pop-in animations. Four bins start at 0, 0.15, 0.3 and 0.45 seconds, which
        // leaves delay at 0.6, so the first item starts at 0.7 and each later item 0.1 seconds
        // after the previous one.
        float delay = 0f;

        for (String color : currentRoundColors) {
            String boxPath = AppAssets.getBoxPath(color);

            // The bin textures load from internal files each round, not through AppAssets.manager.
            Texture boxTex = new Texture(Gdx.files.internal(boxPath));
            roundTextures.add(boxTex);
            boxTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Image binImg = new Image(boxTex);
            binImg.setSize(190f, 220f);
            binImg.setOrigin(Align.center);
            binImg.setScale(0f);
            // The color key stored here is what checkDrop compares with the item's color.
            binImg.setUserObject(color);

            binImages.add(binImg);
            binImg.addAction(Actions.sequence(
                    Actions.delay(delay),
                    Actions.scaleTo(1.1f, 1.1f, 0.2f, Interpolation.swingOut),
                    Actions.scaleTo(1.0f, 1.0f, 0.1f)
            ));
            delay += 0.15f;
            topBinsTable.add(binImg).size(190f, 220f).pad(10f);
        }

        float itemDelay = delay + 0.1f;
        int itemsAddedToRow = 0;

        for (GameData data : currentRoundItems) {
            Texture itemTex = new Texture(Gdx.files.internal(data.file));
            roundTextures.add(itemTex);
            itemTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            Image itemImg = new Image(itemTex);
            itemImg.setScaling(Scaling.fit);
            itemImg.setSize(160f, 160f);
            // The color is normalized the same way as during grouping, so it matches the bin's
            // key.
            itemImg.setUserObject(data.color.trim().toLowerCase());

            itemImg.setOrigin(Align.center);
            itemImg.setScale(0f);
            itemImg.addAction(Actions.sequence(
                    Actions.delay(itemDelay),
                    Actions.scaleTo(1.2f, 1.2f, 0.25f, Interpolation.swingOut),
                    Actions.scaleTo(1.0f, 1.0f, 0.15f)
            ));
            itemDelay += 0.1f;

            // The container keeps the grid cell in place while its image is dragged out, and it is
            // where a wrong drop puts the image back.
            Container<Image> itemContainer = new Container<>(itemImg);
            setupDragListener(itemImg, itemContainer);
            whiteBoxTable.add(itemContainer).size(236f, 236f);

            itemsAddedToRow++;
            // Starts a new row after every fourth item, so eight items make two rows of four.
            if (itemsAddedToRow % 4 == 0) {
                whiteBoxTable.row();
            }
        }

        // The counter starts at the full item count and drops by one with each correct sort.
        updateRemainingTasksCounter(currentRoundItems.size());
    }

    private void setupDragListener(final Image item, final Container<Image> parentContainer) {
        item.addListener(new DragListener() {
            // originalStagePos is captured at drag start for the return animation, and
            // startX/startY record the grab point in the item's local coordinates.
            Vector2 originalStagePos = new Vector2();
            float startX, startY;

            @Override
            public void dragStart(InputEvent event, float x, float y, int pointer) {
                // The stage position is read before reparenting, and the item is then placed there
                // so it does not jump when it moves onto the stage.
                originalStagePos = item.localToStageCoordinates(new Vector2(0, 0));
                stage.addActor(item);
                item.setPosition(originalStagePos.x, originalStagePos.y);

                Sound popSound = AppAssets.manager.get("audio/assets/pop.mp3", Sound.class);
                if (popSound != null) popSound.play(0.5f);

                startX = x;
                startY = y;
            }

            @Override
            public void drag(InputEvent event, float x, float y, int pointer) {
                // x and y are local to the moving item, so moving by their offset from the grab
                // point keeps that point under the finger. Grabbed at (40, 60) with the pointer
                // now at (55, 50), the item moves by (15, -10).
                item.moveBy(x - startX, y - startY);
            }

            @Override
            public void dragStop(InputEvent event, float x, float y, int pointer) {
                checkDrop(item, parentContainer, originalStagePos);
            }
        });
    }

    private void checkDrop(Image item, Container<Image> originalContainer, Vector2 originalStagePos) {
        String itemColor = (String) item.getUserObject();
        // The item is a stage child while dragged, so its center is already in stage coordinates;
        // it uses the unscaled size.
        Vector2 itemCenter = new Vector2(item.getX() + item.getWidth() / 2, item.getY() + item.getHeight() / 2);

        // The first bin containing the item's center decides the result. A wrong-colored bin
        // breaks out of the loop, so a wrong bin and a miss both fall through to handleWrongDrop.
        for (Image bin : binImages) {
            Vector2 binStagePos = bin.localToStageCoordinates(new Vector2(0, 0));
            Rectangle binBounds = new Rectangle(binStagePos.x, binStagePos.y, bin.getWidth(), bin.getHeight());

            if (binBounds.contains(itemCenter)) {
                String binColor = (String) bin.getUserObject();
                if (itemColor.equalsIgnoreCase(binColor)) {
                    handleCorrectDrop(item, bin);
                    return;
                } else {
                    break;
                }
            }
        }

        handleWrongDrop(item, originalContainer, originalStagePos);
    }

    private void handleCorrectDrop(Image item, Image bin) {
        // Removing the listeners stops a sorted item from being dragged again while it flies into
        // the bin.
        item.clearListeners();
        Sound selectSound = AppAssets.manager.get("audio/assets/select.mp3", Sound.class);
        if (selectSound != null) selectSound.play(0.5f);

        Vector2 binCenter = bin.localToStageCoordinates(new Vector2(bin.getWidth() / 2, bin.getHeight() / 2));

        // The counter updates right away, but the win check waits until the fly-in animation ends.
        sortedItems++;
        updateRemainingTasksCounter(currentRoundItems.size() - sortedItems);

        // Over 0.3 seconds the item moves to the bin center while shrinking to 0.2 scale and
        // fading out; it is then removed and the win condition is checked.
        item.addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveTo(binCenter.x - item.getWidth() / 2, binCenter.y - item.getHeight() / 2, 0.3f, Interpolation.sineOut),
                        Actions.scaleTo(0.2f, 0.2f, 0.3f),
                        Actions.alpha(0f, 0.3f)
                ),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        item.remove();
                        checkWinCondition();
                    }
                })
        ));
    }

    private void handleWrongDrop(final Image item, final Container<Image> originalContainer, final Vector2 originalStagePos) {
        triggerMistake();
        // Touch is disabled during the 0.6-second return so the item cannot be grabbed mid-flight.
        item.setTouchable(Touchable.disabled);

        item.addAction(Actions.sequence(
                Actions.moveTo(originalStagePos.x, originalStagePos.y, 0.6f, Interpolation.sineOut),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // Putting the image back in its container lets the container lay it out
                        // again, so its position resets to the container's origin.
                        originalContainer.setActor(item);
                        item.setPosition(0, 0);
                        item.setTouchable(Touchable.enabled);
                    }
                })
        ));
    }

    private void checkWinCondition() {
        // With eight items, the first fly-in to end after the eighth drop triggers the win sound,
        // once, and onRoundWon follows 1.5 seconds later.
        if (sortedItems >= currentRoundItems.size() && !roundWinScheduled) {
            roundWinScheduled = true;
            Sound winSound = AppAssets.manager.get("audio/assets/win.mp3", Sound.class);
            if (winSound != null) winSound.play(1.0f);

            stage.addAction(Actions.sequence(
                    Actions.delay(1.5f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            onRoundWon();
                        }
                    })
            ));
        }
    }

    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void dispose() {
        super.dispose();
        for (Texture t : roundTextures) t.dispose();
    }
}
