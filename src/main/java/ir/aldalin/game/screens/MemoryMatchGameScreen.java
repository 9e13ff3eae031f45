/*
 * A memory card-matching mini-game. Each round builds a square-card grid whose size and preview
 * time depend on the level tier, and fills it with matching sets whose kind depends on the round
 * number (identical pictures, picture and shadow, object and home, same category, big and small
 * letter). All faces are shown for a preview, then flipped down, and then the grid accepts clicks.
 * Clicked cards collect in flippedCards until a full set is face up; the grid is locked while it
 * is judged. A match moves toward targetMatches and ends the round, while a mismatch records a
 * mistake and flips the cards back. An idle hand guide appears after ten seconds without a touch.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.GameData;
import ir.aldalin.game.logic.ShadowLevelData;
import ir.aldalin.game.managers.AppAssets;
import ir.aldalin.game.managers.SharedAssetPool;

import static com.badlogic.gdx.math.Interpolation.sine;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

public class MemoryMatchGameScreen extends BaseMiniGameScreen {

    private Image bgPanel;
    private Table gridTable;

    /**
     * Face-up cards of the attempt being built. It is cleared after every judged set, so it never
     * holds more than cardsPerSet cards.
     */
    private Array<CardActor> flippedCards = new Array<>();
    private int matchedSets = 0;
    private int targetMatches = 0;
    private int cardsPerSet = 2;

    /**
     * Overwritten for each tier in buildGridBasedOnLevel before the preview uses it.
     */
    private float currentPreviewTime = 3.0f;

    // --- کلاس مدل داده داخلی ---
    public static class MemoryCardData {
        /**
         * Every card of one set carries the same matchId, and onCardClicked compares only this
         * field, never the images.
         */
        public String matchId;
        /**
         * Asset path used as the AssetManager key; buildGridBasedOnLevel loads it before CardActor
         * fetches the texture.
         */
        public String imagePath;

        public MemoryCardData(String matchId, String imagePath) {
            this.matchId = matchId;
            this.imagePath = imagePath;
        }
    }

    public MemoryMatchGameScreen(AldalinGame game, String letterId, String pinId, String gameType, GameMode gameMode, int difficultyLevel, int totalRounds) {
        super(game, letterId, pinId, gameType, gameMode, difficultyLevel, 5);
        // Only the first round's guide clip is set here; render reads this array at index
        // currentRound - 1.
        this.roundAudioPaths[0] = "audio/rounds/memory2in2.mp3";
    }

    @Override
    protected void triggerMistake() {
        super.triggerMistake();
        // Runs after the base class has recorded the mistake, so this only adds a log line naming
        // the round.
        Gdx.app.log("Aldalin_Score", "❌ خطا در پیدا کردن جفت (راند " + currentRound + ") ثبت شد.");
    }

    @Override
    protected void setupGameUI() {
        Texture bgTex = AppAssets.manager.get("ui/bg.jpg", Texture.class);
        Image fullBg = new Image(bgTex);
        fullBg.setFillParent(true);
        fullBg.setTouchable(Touchable.disabled);
        stage.addActor(fullBg);

        // The stage-level touch listener notes any touch in the round, hides the hand guide and
        // restarts the idle countdown.
        stage.addListener(new com.badlogic.gdx.scenes.scene2d.InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                hasPlayedOnceInRound = true;
                isIdleHandVisible = false;
                resetIdleTimer();
                if (handGuideImage != null && handGuideImage.hasParent()) handGuideImage.remove();
                // Returning false leaves the touch unclaimed, so it still reaches the cards' click
                // listeners.
                return false;
            }
        });

        Texture bgPanelTex = AppAssets.manager.get("ui/bg_panel_4in4.png", Texture.class);
        bgPanel = new Image(bgPanelTex);
        bgPanel.setSize(900, 900);
        // تنظیم موقعیت عمودی پنل بازی
        bgPanel.setPosition((stage.getWidth() - bgPanel.getWidth()) / 2, (stage.getHeight() - bgPanel.getHeight()) / 2 + 50);
        bgPanel.setTouchable(Touchable.disabled);
        stage.addActor(bgPanel);

        gridTable = new Table();
        gridTable.setSize(850, 850);
        // The 25-unit inset on each side centres the 850 grid inside the 900 panel.
        gridTable.setPosition(bgPanel.getX() + 25, bgPanel.getY() + 25);
        stage.addActor(gridTable);
        // The grid stays untouchable until startPreviewPhase finishes flipping the cards face
        // down.
        gridTable.setTouchable(Touchable.disabled);
    }

    /**
     * True only while this screen is the game's active screen; render uses it to hold back the
     * intro until then.
     */
    private boolean checkBalloonsGone() { return game.getScreen() == this; }

    /**
     * دست راهنما روی اولین کارت برگردان نخورده فعلی قرار می‌گیرد.
     */
    @Override
    protected void showIdleGuide() {
        // No guide while the grid is locked, which covers the preview, set judging and round end.
        if (gridTable == null || gridTable.getTouchable() == Touchable.disabled) return;

        // پیدا کردن اولین کارتی که هنوز برگردانده نشده است (برای آموزش)
        CardActor targetCard = null;
        for (Actor child : gridTable.getChildren()) {
            if (child instanceof CardActor && !((CardActor) child).isFlipped) {
                targetCard = (CardActor) child;
                break;
            }
        }

        if (targetCard == null) return;

        // محاسبه موقعیت دست روی مرکز کارت هدف
        com.badlogic.gdx.math.Vector2 center = targetCard.localToStageCoordinates(new com.badlogic.gdx.math.Vector2(targetCard.getWidth() / 2, targetCard.getHeight() / 2));

        // Centres the 100-wide hand on the card horizontally; subtracting the full 193 height puts
        // the top of the hand at the card's centre.
        float hX = center.x - (100f * 0.5f);
        float hY = center.y - 193f;

        if (handGuideImage == null) {
            Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
            handGuideImage = new Image(handTex);
            handGuideImage.setSize(100f, 193f);
            handGuideImage.setTouchable(Touchable.disabled);
        }

        handGuideImage.setPosition(hX, hY);
        handGuideImage.getColor().a = 1f;
        handGuideImage.clearActions();

        // افکت تاپ روی کارت هدف
        handGuideImage.addAction(forever(sequence(
            moveBy(-15f, -15f, 0.4f, sine),
            moveBy(15f, 15f, 0.4f, sine)
        )));

        // The hand is added to hudGroup rather than the grid, so table layout does not move it and
        // it draws over the cards.
        if (!handGuideImage.hasParent()) hudGroup.addActor(handGuideImage);
        handGuideImage.toFront();
        isIdleHandVisible = true;
    }

    @Override
    public void render(float delta) {
        super.render(delta);

        // generateLevelData clears introStarted, so this runs once per round on the first frame
        // the screen is active: it plays the guide clip, with bounds and null checks, and starts
        // the preview.
        if (!introStarted && checkBalloonsGone()) {
            introStarted = true;
            int audioIdx = currentRound - 1;
            if (audioIdx >= 0 && audioIdx < roundAudioPaths.length && roundAudioPaths[audioIdx] != null) {
                playGuideAudio(roundAudioPaths[audioIdx]);
            }
            startPreviewPhase(currentPreviewTime);
        }

        // The idle countdown advances only while the cards accept touches and nothing has been
        // touched this round. showIdleGuide sets isIdleHandVisible, which stops further calls.
        if (introStarted && gridTable != null && gridTable.getTouchable() == Touchable.childrenOnly) {
            if (!isIdleHandVisible && !hasPlayedOnceInRound) {
                idleTimer += delta;
                if (idleTimer >= 10f) showIdleGuide();
            }
        }
    }

    @Override
    protected void generateLevelData() {
        this.academicType = "visual";
        this.cognitiveType = "memory";
        this.isTimerActive = false;
        this.introStarted = false;
        this.hasPlayedOnceInRound = false;
        resetIdleTimer();

        // The old grid is emptied before the next round's cards are built.
        gridTable.clearChildren();
        buildGridBasedOnLevel();
    }

    private void buildGridBasedOnLevel() {
        // Five levels per tier: level 23 gives (23 - 1) / 5 = 4, which is a 4x3 grid with a
        // 6-second preview. Tiers 9 and above fall to the default 2x2 grid.
        int levelTier = (getAbsoluteLevel() - 1) / 5;
        int colCount = 4; int rowCount = 2; cardsPerSet = 2; currentPreviewTime = 7.0f;

        switch (levelTier) {
            case 0: colCount = 2; rowCount = 2; currentPreviewTime = 3f; break;
            case 1: colCount = 3; rowCount = 2; currentPreviewTime = 4f; break;
            case 2: colCount = 3; rowCount = 2; currentPreviewTime = 4f; break;
            case 3: colCount = 3; rowCount = 2; currentPreviewTime = 4f; break;
            case 4: colCount = 4; rowCount = 3; currentPreviewTime = 6f; break;
            case 5: colCount = 4; rowCount = 3; currentPreviewTime = 6f; break;
            case 6: colCount = 4; rowCount = 3; currentPreviewTime = 6f; break;
            case 7: colCount = 4; rowCount = 4; currentPreviewTime = 7f; break;
            case 8: colCount = 4; rowCount = 4; currentPreviewTime = 7f; break;
            default: colCount = 2; rowCount = 2; currentPreviewTime = 3f; break;
        }

        if ((currentRound == 2 || currentRound == 3 || currentRound == 5) && cardsPerSet != 2) {
            cardsPerSet = 2; if ((colCount * rowCount) % 2 != 0) { colCount = 4; rowCount = 2; }
        }

        // A 4x3 grid in pairs gives 12 / 2 = 6 sets to find.
        targetMatches = (colCount * rowCount) / cardsPerSet;
        matchedSets = 0; flippedCards.clear();
        Array<MemoryCardData> roundCards = generateCardsForCurrentRound(currentRound, targetMatches, cardsPerSet);
        for (MemoryCardData cd : roundCards) {
            if (!AppAssets.manager.isLoaded(cd.imagePath, Texture.class)) AppAssets.manager.load(cd.imagePath, Texture.class);
        }
        // Blocks until every queued texture is loaded, because the CardActor constructor fetches
        // its texture straight from the manager.
        AppAssets.manager.finishLoading();

        gridTable.clear();
        float padding = 7.5f;
        // Cells are square. For a 4x3 grid the width gives 850 / 4 - 15 = 197.5 and the height
        // gives 850 / 3 - 15 ≈ 268.3, so every card is 197.5.
        float maxCardWidth = (gridTable.getWidth() / colCount) - (padding * 2);
        float maxCardHeight = (gridTable.getHeight() / rowCount) - (padding * 2);
        float finalCardSize = Math.min(maxCardWidth, maxCardHeight);

        for (int i = 0; i < roundCards.size; i++) {
            CardActor card = new CardActor(roundCards.get(i), finalCardSize);
            gridTable.add(card).size(finalCardSize, finalCardSize).pad(padding);
            // A new table row starts after every colCount cards.
            if ((i + 1) % colCount == 0) gridTable.row();
        }
        updateRemainingTasksCounter(targetMatches);
        if (introStarted) startPreviewPhase(currentPreviewTime);
    }

    private Array<MemoryCardData> generateCardsForCurrentRound(int roundID, int pairsToGenerate, int numberOfPieces) {
        Array<MemoryCardData> selectedPairs = new Array<>();
        // Shuffles a copy so the order of the shared item list is left alone.
        Array<GameData> pool = new Array<>(SharedAssetPool.allItemsFromJson);
        pool.shuffle();

        try {
            switch (roundID) {
                case 1:
                    // Round 1 repeats one item numberOfPieces times per set. If the pool has fewer
                    // items than sets, fewer cards than grid cells come back.
                    for (int i = 0; i < pairsToGenerate && i < pool.size; i++) {
                        for (int j = 0; j < numberOfPieces; j++) selectedPairs.add(new MemoryCardData(pool.get(i).id, pool.get(i).file));
                    }
                    break;

                case 2:
                    Json json = new Json(); json.setIgnoreUnknownFields(true);
                    Array<ShadowLevelData.ShadowPair> shPool = new Array<>();
                    try {
                        // The file is read as an array of level objects. If that throws, the catch
                        // reads it again as a single level object.
                        Array<ShadowLevelData> list = json.fromJson(Array.class, ShadowLevelData.class, Gdx.files.internal("data/shadow_levels.json"));
                        if (list != null) for (ShadowLevelData l : list) if (l.pairs != null) shPool.addAll(l.pairs);
                    } catch (Exception e1) {
                        ShadowLevelData single = json.fromJson(ShadowLevelData.class, Gdx.files.internal("data/shadow_levels.json"));
                        if (single != null && single.pairs != null) shPool.addAll(single.pairs);
                    }
                    shPool.shuffle();
                    // Too few shadow pairs falls back to round 1 content. Rounds 2, 3 and 5 always
                    // make two cards per set and ignore numberOfPieces.
                    if (shPool.size < pairsToGenerate) return generateCardsForCurrentRound(1, pairsToGenerate, numberOfPieces);
                    for (int i = 0; i < pairsToGenerate; i++) {
                        ShadowLevelData.ShadowPair p = shPool.get(i);
                        selectedPairs.add(new MemoryCardData(p.id, p.mainImg)); selectedPairs.add(new MemoryCardData(p.id, p.shadowImg));
                    }
                    break;

                case 3:
                    Array<GameData> objPool = new Array<>();
                    for (GameData item : pool) if (item.linkedHomeId != null && !item.linkedHomeId.isEmpty()) objPool.add(item);
                    if (objPool.size < pairsToGenerate) return generateCardsForCurrentRound(1, pairsToGenerate, numberOfPieces);
                    objPool.shuffle();
                    for (int i = 0; i < pairsToGenerate; i++) {
                        GameData obj = objPool.get(i); GameData home = null;
                        // Finds the object's home by id in the full pool. An object with no home
                        // found adds no cards, which leaves the grid short.
                        for (GameData h : pool) if (h.id != null && h.id.equals(obj.linkedHomeId)) { home = h; break; }
                        if (home != null) { selectedPairs.add(new MemoryCardData(obj.id, obj.file)); selectedPairs.add(new MemoryCardData(obj.id, home.file)); }
                    }
                    break;

                case 4:
                    ObjectMap<String, Array<GameData>> catMap = new ObjectMap<>();
                    for (GameData item : pool) {
                        if (item.category == null) continue;
                        if (!catMap.containsKey(item.category)) catMap.put(item.category, new Array<>());
                        catMap.get(item.category).add(item);
                    }
                    Array<String> validCategories = new Array<>();
                    // Only categories with at least numberOfPieces items qualify, so every set
                    // gets distinct items from the same category.
                    for (ObjectMap.Entry<String, Array<GameData>> e : catMap.entries()) if (e.value.size >= numberOfPieces) validCategories.add(e.key);
                    validCategories.shuffle(); if (validCategories.size < pairsToGenerate) return generateCardsForCurrentRound(1, pairsToGenerate, numberOfPieces);
                    for (int i = 0; i < pairsToGenerate; i++) {
                        Array<GameData> items = catMap.get(validCategories.get(i)); items.shuffle();
                        // The category name itself serves as the matchId.
                        for (int k = 0; k < numberOfPieces; k++) selectedPairs.add(new MemoryCardData(validCategories.get(i), items.get(k).file));
                    }
                    break;

                case 5:
                    JsonValue root = new JsonReader().parse(Gdx.files.internal("data/letters_size.json"));
                    Array<JsonValue> list = new Array<>(); for (JsonValue item : root) list.add(item); list.shuffle();
                    if (list.size < pairsToGenerate) return generateCardsForCurrentRound(1, pairsToGenerate, numberOfPieces);
                    for (int i = 0; i < pairsToGenerate; i++) {
                        // A missing id defaults to "l_" plus the index so sets stay distinct. A
                        // missing image field gives an empty path.
                        JsonValue val = list.get(i); String lID = val.getString("id", "l_" + i);
                        String big = val.getString("bigimg", ""); String small = val.getString("smallimg", "");
                        selectedPairs.add(new MemoryCardData(lID, big)); selectedPairs.add(new MemoryCardData(lID, small));
                    }
                    break;
            }
        } catch (Exception e) { e.printStackTrace(); Gdx.app.log("MemoryMatch", "خطا در لود دیتای راند " + roundID + ". علت: " + e.getMessage()); return generateCardsForCurrentRound(1, pairsToGenerate, numberOfPieces); }
        // The final shuffle scatters the members of each set across grid positions.
        selectedPairs.shuffle(); return selectedPairs;
    }

    private void startPreviewPhase(float secondsToPreview) {
        isTimerActive = false;
        for (int i = 0; i < gridTable.getChildren().size; i++) {
            // The cast assumes the grid holds only CardActor children.
            CardActor card = (CardActor) gridTable.getChildren().get(i);
            // Sets isFlipped on every card without animation, so the preview starts face up at
            // once.
            card.showFaceInstant();
        }

        gridTable.addAction(sequence(
            delay(secondsToPreview),
            run(() -> { for (int i = 0; i < gridTable.getChildren().size; i++) ((CardActor) gridTable.getChildren().get(i)).flip(false, null); }),
            delay(0.3f),
            run(() -> {
                gridTable.setTouchable(Touchable.childrenOnly);
                // The round timer runs only from level 50 onward.
                if (getAbsoluteLevel() >= 50) isTimerActive = true;
            })
        ));
    }

    private void onCardClicked(CardActor card) {
        // Cards already face up, including matched ones, and cards mid-flip are ignored.
        if (card.isFlipped || card.isAnimating) return;
        if (AppAssets.manager.isLoaded("audio/assets/click.mp3")) AppAssets.manager.get("audio/assets/click.mp3", Sound.class).play();

        flippedCards.add(card);
        card.flip(true, null);

        // With pairs, the first click only turns a card. The second click locks the grid and
        // compares both matchIds with the first card's.
        if (flippedCards.size == cardsPerSet) {
            gridTable.setTouchable(Touchable.disabled);
            String targetId = flippedCards.get(0).cardData.matchId;
            boolean isMatchingSet = true;
            for (int i = 1; i < flippedCards.size; i++) if (!flippedCards.get(i).cardData.matchId.equals(targetId)) { isMatchingSet = false; break; }

            if (isMatchingSet) handleMatchFound();
            else handleMismatch();
        }
    }

    private void handleMatchFound() {
        if (AppAssets.manager.isLoaded("audio/assets/win.mp3")) AppAssets.manager.get("audio/assets/win.mp3", Sound.class).play();
        matchedSets++;
        updateRemainingTasksCounter(targetMatches - matchedSets);
        // A short pulse on the matched cards. They stay face up with isFlipped set, so later
        // clicks skip them.
        for (CardActor c : flippedCards) c.addAction(sequence(scaleTo(1.1f, 1.1f, 0.2f), scaleTo(1.0f, 1.0f, 0.2f)));
        flippedCards.clear();

        // After the last set the grid stays locked and onRoundWon runs one second later.
        if (matchedSets == targetMatches) gridTable.addAction(sequence(delay(1.0f), run(this::onRoundWon)));
        else gridTable.setTouchable(Touchable.childrenOnly); // توچ مجدد برای کارت بعدی
    }

    private void handleMismatch() {
        triggerMistake();

        // Bigger boards, meaning more than six sets such as the 8-set 4x4 grid, get a shorter look
        // at a wrong set: 1.2 seconds instead of 1.5.
        float waitTime = (targetMatches > 6) ? 1.2f : 1.5f;
        gridTable.addAction(sequence(delay(waitTime), run(() -> {
            for (CardActor c : flippedCards) c.flip(false, null);
            flippedCards.clear();
        }), delay(0.2f), run(() -> gridTable.setTouchable(Touchable.childrenOnly))));
    }

    private class CardActor extends Group {
        /**
         * The cover is added after the face, so it draws on top and the face stays hidden until
         * swapped.
         */
        MemoryCardData cardData; boolean isFlipped = false; boolean isAnimating = false; Image faceImg; Image coverImg;
        public CardActor(MemoryCardData data, float size) {
            // The centred origin makes the flip and match-pulse scaling happen around the card's
            // middle.
            this.cardData = data; setSize(size, size); setOrigin(Align.center);
            Texture faceTex = AppAssets.manager.get(data.imagePath, Texture.class);
            faceTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            faceImg = new Image(faceTex); faceImg.setFillParent(true); faceImg.setVisible(false);
            Texture coverTex = AppAssets.manager.get("ui/fg_panel.png", Texture.class);
            coverImg = new Image(coverTex); coverImg.setFillParent(true);
            addActor(faceImg); addActor(coverImg);
            addListener(new ClickListener() { @Override public void clicked(InputEvent event, float x, float y) { onCardClicked(CardActor.this); } });
        }
        public void showFaceInstant() { isFlipped = true; coverImg.setVisible(false); faceImg.setVisible(true); }
        public void flip(boolean show, Runnable onComplete) {
            // isFlipped takes the new state at once, before the animation, so click logic and the
            // idle guide see the target state during the flip.
            isAnimating = true; this.isFlipped = show;
            // The card squashes to zero width in 0.15 seconds, swaps cover and face while edge-on,
            // and widens again in 0.15 seconds. isAnimating clears only after both halves finish.
            addAction(sequence(scaleTo(0f, 1f, 0.15f, Interpolation.sineIn), run(() -> { if (show) { coverImg.setVisible(false); faceImg.setVisible(true); } else { coverImg.setVisible(true); faceImg.setVisible(false); } }), scaleTo(1f, 1f, 0.15f, Interpolation.sineOut), run(() -> { isAnimating = false; if (onComplete != null) onComplete.run(); })));
        }
    }

    @Override
    public void hide() { super.hide(); }

    /**
     * Only delegates. The card textures loaded into the shared AppAssets manager are not unloaded
     * here.
     */
    @Override
    public void dispose() { super.dispose(); }
}
