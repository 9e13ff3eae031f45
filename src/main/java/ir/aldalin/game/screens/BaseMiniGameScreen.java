/*
 * Runs the round-based mini-game screens. It counts mistakes, turns each won round into stars and
 * per-skill scores, and draws a footer with a round progress bar. After the last round it records
 * progress and moves on to the roadmap. Each build calls buildStage, which picks timer mode from
 * the absolute level and then runs setupGameUI, setupHUD and generateLevelData in that order.
 * Subclasses call triggerMistake on wrong answers and onRoundWon on success. onRoundWon either
 * clears the stage and calls buildStage again for the next round, or, after the final round,
 * schedules onGameFinished. Guide audio and the pointing-hand hint are shared helpers.
 */
package ir.aldalin.game.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.managers.AppAssets;

import java.util.HashMap;

public abstract class BaseMiniGameScreen extends BaseScreen {
    /**
     * Of these modes, only ALPHABET_MODE makes onGameFinished save progress and unlock the next
     * pin.
     */
    public enum GameMode {
        ARCADE_MODE,
        ALPHABET_MODE,
        FAMILY_CHALLENGE_MODE
    }

    /**
     * Summed across every won round of the pin and handed to the save manager when the pin ends.
     */
    protected int totalEarnedStarsInPin=0;
    /**
     * Stays 1 unless the constructor finds digits in pinId; it feeds getAbsoluteLevel and the
     * mistake log.
     */
    protected int pinNumber=1;
    /**
     * Seconds left in the current round; render only decreases it while isTimerActive, and clamps
     * it at zero.
     */
    protected float timeRemaining=0;
    protected boolean isTimerActive=false;
    /**
     * Reset to zero after each won round, while totalMistakesInPin keeps counting for the whole
     * pin.
     */
    protected int currentRoundMistakes=0;
    protected int totalMistakesInPin =0;
    /**
     * Grows every frame in render, whether or not the round timer is active.
     */
    protected float totalTimeSpentInPin=0f;
    /**
     * Each won round adds maxScorePerRound times the star ratio under the current type key, so a
     * subclass that changes the type splits its scores into a separate bucket.
     */
    protected String academicType="visual"; protected float academicMaxScorePerRound=10f;
    protected String cognitiveType="memory"; protected float cognitiveMaxScorePerRound=10f;
    /**
     * Three parallel tallies per academic type: earned points, possible points, and rounds
     * counted. The cognitive maps below follow the same scheme.
     */
    protected HashMap<String,Float> academicEarnedMap=new HashMap<>(); protected HashMap<String,Float> academicMaxMap=new HashMap<>(); protected HashMap<String,Integer> academicRoundsMap=new HashMap<>();
    protected HashMap<String,Float> cognitiveEarnedMap=new HashMap<>(); protected HashMap<String,Float> cognitiveMaxMap=new HashMap<>(); protected HashMap<String,Integer> cognitiveRoundsMap=new HashMap<>();
    /**
     * nextPinId is filled by the constructor as "pin_" plus pinNumber+1. Both values are passed
     * unchanged to recordPinComplete.
     */
    protected boolean isLastPinOfLetter=false; protected String nextPinId=null;
    protected float idleTimer=0;
    protected boolean isIdleHandVisible=false; protected Image handGuideImage; protected Music currentGuideMusic;
    protected boolean introStarted=false; protected boolean hasPlayedOnceInRound = false;
    private InputListener idleTouchListener;
    protected String[] roundAudioPaths = new String[5];
    /**
     * currentRound starts at 1 and ends at totalRounds+1 once the final round is won.
     */
    protected String letterId,pinId,gameType; protected GameMode currentMode; protected int difficultyLevel,totalRounds,currentRound; protected Label tasksLabel;

    public BaseMiniGameScreen(AldalinGame game, String letterId, String pinId, String gameType, GameMode currentMode, int difficultyLevel, int totalRounds) {
        super(game);
        this.letterId = letterId; this.pinId = pinId; this.gameType = gameType; this.currentMode = currentMode; this.difficultyLevel = difficultyLevel; this.totalRounds = totalRounds; this.currentRound = 1;
        // Keeps only the digits of pinId, so "pin_3" gives pinNumber 3 and nextPinId "pin_4". If
        // the number cannot be parsed, the exception is swallowed, pinNumber stays 1 and nextPinId
        // stays null.
        if (pinId!=null&&!pinId.isEmpty()){
            try{String numStr=pinId.replaceAll("[^0-9]","");if(!numStr.isEmpty()){pinNumber=Integer.parseInt(numStr);nextPinId="pin_"+(pinNumber+1);}}catch(Exception e){}
        }
        // Listens on the stage root for any touch, resets the idle hint and marks that the player
        // has interacted this round. Returning false means the listener only observes and does not
        // claim the touch. onRoundWon adds it again after clearing the stage.
        stage.addListener(idleTouchListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                resetIdleTimer();
                hasPlayedOnceInRound = true;
                return false;
            }
        });
    }

    protected void triggerMistake(){
        currentRoundMistakes++;
        totalMistakesInPin++;

        // The sound is fetched only if it is already loaded, because AssetManager.get fails for
        // assets that are not loaded; when it is missing, the mistake is counted silently.
        if(AppAssets.manager.isLoaded("audio/assets/negative.mp3")){
            AppAssets.manager.get("audio/assets/negative.mp3",Sound.class).play(0.5f);
        }
        Gdx.app.log("Aldalin_Score", "❌ خطا در پین " + pinNumber + " | راند " + currentRound + " | خطاهای راند: " + currentRoundMistakes);
    }

    /**
     * Counts rounds across pins. With totalRounds 5, pin 3, round 2, the result is 2*5+2 = 12.
     */
    protected int getAbsoluteLevel(){
        return((pinNumber-1)*totalRounds)+currentRound;
    }

    @Override
    protected void buildStage(){
        int absoluteLevel=getAbsoluteLevel();
        System.out.println("--- شروع مرحله (راند) شماره: "+absoluteLevel+" ---");
        // From absolute level 50 onward, every round gets a fresh 30-second timer; with 5 rounds
        // per pin this starts at pin 10, round 5.
        if(absoluteLevel>=50){ timeRemaining=30f; isTimerActive=true; }else{ isTimerActive=false; }
        // setupHUD runs after setupGameUI so the footer is added later and draws on top.
        // generateLevelData runs last, when tasksLabel exists and updateRemainingTasksCounter can
        // reach it.
        setupGameUI(); setupHUD(); generateLevelData();
    }

    protected void setupHUD(){
        // Removing the footer by name lets setupHUD run again, as it does after the final round,
        // without stacking two footers.
        Actor oldFooter=stage.getRoot().findActor("footerHUD");
        if(oldFooter!=null)oldFooter.remove();

        Table footer=new Table(); footer.setName("footerHUD"); footer.setFillParent(true); footer.bottom().padBottom(40f);

        Table tasksCell=new Table(); Texture bgTex=AppAssets.manager.get("ui/bg_level.png",Texture.class);
        tasksCell.setBackground(new TextureRegionDrawable(bgTex));

        Label.LabelStyle tStyle=new Label.LabelStyle(); tStyle.font=AppAssets.persianFontRegular; tStyle.fontColor=new Color(0.3f,0.1f,0.5f,1f);
        tasksLabel=new Label("",tStyle); tasksLabel.setFontScale(1.75f); tasksLabel.setAlignment(Align.center); tasksLabel.setOrigin(Align.center);
        tasksCell.add(tasksLabel).expand().center();

        Table levelCell=new Table(); levelCell.setBackground(new TextureRegionDrawable(bgTex));
        // In timed rounds, a wobbling timer icon takes the place of the letter display.
        if(isTimerActive){
            Texture timerTex=AppAssets.manager.get("ui/timer.png",Texture.class);
            Image timerIcon=new Image(timerTex);
            timerIcon.setOrigin(Align.center);
            timerIcon.addAction(Actions.forever(Actions.sequence(Actions.rotateTo(-10f,0.5f),Actions.rotateTo(10f,0.5f))));
            levelCell.add(timerIcon).size(80,80).expand().center();
        }else{
            Label.LabelStyle lStyle=new Label.LabelStyle(); lStyle.font=AppAssets.persianFontRegular; lStyle.fontColor=new Color(0.3f,0.1f,0.5f,1f);
            // Shows the matching letter's character; it falls back to the raw letterId when no
            // entry matches or the character is empty.
            String displayChar=this.letterId;
            if(AppAssets.lettersData!=null){
                for(ir.aldalin.game.logic.LetterData d:AppAssets.lettersData)
                    if(d.id!=null&&d.id.equals(this.letterId)){
                        if(d.character!=null&&!d.character.isEmpty()){
                            displayChar=d.character;
                        }
                        break;
                    }
            }
            Label levelLabel=new Label(displayChar,lStyle); levelLabel.setFontScale(1.7f); levelLabel.setAlignment(Align.center);
            levelCell.add(levelLabel).expand().center();
        }

        float mapWidth=700f,mapHeight=135f;
        Group progressGroup=new Group(); progressGroup.setSize(mapWidth,mapHeight);

        Texture progressBgTex=AppAssets.manager.get("ui/progress_bg.png",Texture.class);
        Image progressBg=new Image(progressBgTex); progressBg.setSize(mapWidth,mapHeight);
        progressGroup.addActor(progressBg);

        // With totalRounds 5, the usable width is 700-170 = 530 and spacing is 132.5, so node
        // centres sit at x 85, 217.5, 350, 482.5 and 615. The max(1, …) avoids dividing by zero
        // when there is a single round.
        float visualPadding=85f,width=mapWidth-(visualPadding*2),spacing=width/Math.max(1,totalRounds-1);
        float centerY=62.5f;

        Texture lineTex=AppAssets.manager.get("ui/progress_line.png",Texture.class);
        for(int i=0;i<totalRounds-1;i++){
            Image lineBg=new Image(lineTex); lineBg.setSize(spacing,10f); lineBg.setPosition(visualPadding+(i*spacing),centerY);
            lineBg.setColor(0.8f,0.8f,0.8f,0.4f);
            progressGroup.addActor(lineBg);
        }

        // Capped at totalRounds-1 because currentRound passes totalRounds after the final win.
        // Only the segment ending at the current node, index currentRound-2, grows from zero
        // width.
        int filledLines=Math.min(currentRound-1,totalRounds-1);
        for(int i=0;i<filledLines;i++){
            Image lineFill=new Image(lineTex); lineFill.setPosition(visualPadding+(i*spacing),centerY);
            if(i==currentRound-2){
                lineFill.setSize(0,10f); lineFill.addAction(Actions.sizeTo(spacing,10f,0.5f,Interpolation.pow2Out));
            }else{
                lineFill.setSize(spacing,10f);
            }
            progressGroup.addActor(lineFill);
        }

        Texture nodeTex=AppAssets.manager.get("ui/progress_node.png",Texture.class);
        Texture checkTex=AppAssets.manager.get("ui/progress_check.png",Texture.class);
        Texture currentTex=AppAssets.manager.get("ui/progress_current.png",Texture.class);

        for(int i=0;i<totalRounds;i++){
            // Earlier rounds get a check, the current round the highlight, and later rounds a
            // plain node; after the final round every node is a check.
            Texture currentNodeTex=(i<currentRound-1)?checkTex:((i==currentRound-1)?currentTex:nodeTex);
            Image node=new Image(currentNodeTex);
            node.setSize(78f,78f);
            // Shifting by 39 centres the 78-unit node horizontally. Vertically its centre is
            // 62.5-34+39 = 67.5, the same as the 10-unit line's centre at 62.5+5.
            node.setPosition(visualPadding+(i*spacing)-39f,centerY-34f); node.setOrigin(Align.center);

            if(i==currentRound-1){
                if(currentRound>1){
                    node.setScale(0f);
                    // The 0.5 s delay matches the line-fill animation, so the new current node
                    // pops in after the line reaches it and then pulses forever.
                    node.addAction(Actions.sequence(Actions.delay(0.5f),Actions.scaleTo(1.0f,1.0f,0.4f,Interpolation.swingOut),Actions.forever(Actions.sequence(Actions.scaleTo(1.1f,1.1f,0.6f),Actions.scaleTo(1.0f,1.0f,0.6f)))));
                }else{
                    node.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f,1.1f,0.6f),Actions.scaleTo(1.0f,1.0f,0.6f))));
                }
            }else if(i==currentRound-2){
                node.setScale(0f); node.addAction(Actions.scaleTo(1.0f,1.0f,0.4f,Interpolation.swingOut));
            }
            progressGroup.addActor(node);
        }

        footer.add(tasksCell).size(130,mapHeight).expandX().left().padLeft(50);
        footer.add(progressGroup).size(mapWidth,mapHeight).expandX().center();
        footer.add(levelCell).size(130,mapHeight).expandX().right().padRight(50);
        stage.addActor(footer);

        // The global HUD button leads to the roadmap through a balloon transition. The HUD is
        // attached here only when it has no parent, then brought in front of the footer.
        if (game.globalHud != null) {
            game.globalHud.setNavigationMode("ui/btn_roadmap.png", new Runnable() {
                @Override public void run() {
                    IslandRoadmapScreen nextScreen = new IslandRoadmapScreen(game, letterId);
                    BalloonTransitionScreen transition = new BalloonTransitionScreen(game, BaseMiniGameScreen.this, nextScreen);
                    game.setScreen(transition);
                }
            });
            if (game.globalHud instanceof Actor) {
                if (!game.globalHud.hasParent()) {
                    this.stage.addActor(game.globalHud);
                }
                game.globalHud.toFront();
            }
        }
    }

    // =========================================================================
    // توابع کمکی صدا
    // =========================================================================
    protected void playGuideAudio(String audioPath) {
        // Does nothing when the mute setting is on, the path is blank, or the clip is not loaded
        // as Music. Any clip still playing is stopped first, so only one guide clip sounds at a
        // time.
        Preferences prefs = Gdx.app.getPreferences("aldalin_settings");
        if (prefs.getBoolean("mute_guide_audio", false)) return;

        if (audioPath == null || audioPath.trim().isEmpty()) return;

        if (AppAssets.manager.isLoaded(audioPath, Music.class)) {
            try {
                if (currentGuideMusic != null && currentGuideMusic.isPlaying()) currentGuideMusic.stop();
                currentGuideMusic = AppAssets.manager.get(audioPath, Music.class);
                currentGuideMusic.play();
                // When the clip ends on its own, the listener detaches itself and clears the
                // reference, so a later stopGuideAudio has nothing left to stop.
                currentGuideMusic.setOnCompletionListener(new Music.OnCompletionListener() {
                    @Override
                    public void onCompletion(Music music) {
                        music.setOnCompletionListener(null);
                        currentGuideMusic = null;
                    }
                });
            } catch (Exception e) { Gdx.app.log("Audio", "خطا در پخش صدای راهنما: " + e.getMessage()); }
        }
    }

    protected void stopGuideAudio() {
        if (currentGuideMusic != null) {
            if (currentGuideMusic.isPlaying()) currentGuideMusic.stop();
            // Detaching the listener keeps a stopped clip from clearing currentGuideMusic later,
            // after a new clip has been assigned.
            currentGuideMusic.setOnCompletionListener(null);
            currentGuideMusic = null;
        }
    }

    protected String toPersianDigits(String input) {
        // Maps each ASCII digit to its Persian digit, so "12" becomes "۱۲"; null yields an empty
        // string.
        if (input == null) return "";
        return input.replace("0","۰").replace("1","۱").replace("2","۲").replace("3","۳").replace("4","۴").replace("5","۵").replace("6","۶").replace("7","۷").replace("8","۸").replace("9","۹");
    }

    // =========================================================================
    // توابع کمکی راهنمای تصویری (دست راهنما)
    // =========================================================================
    public void resetIdleTimer() {
        idleTimer = 0f;
        // Fades the hand out over 0.2 s and removes it from its parent. The Image is kept so
        // animateHandAt can reuse it.
        if (isIdleHandVisible && handGuideImage != null) {
            handGuideImage.clearActions();
            handGuideImage.addAction(Actions.sequence(Actions.fadeOut(0.2f), Actions.removeActor()));
            isIdleHandVisible = false;
        }
    }

    /**
     * Default hint position in world units of the 1080×2400 world.
     */
    protected void showIdleGuide() { animateHandAt(540f, 1200f); }

    protected void animateHandAt(float x, float y) {
        // Built on first use and made untouchable, so the hand never blocks taps on the game
        // pieces under it.
        if (handGuideImage == null) {
            Texture handTex = AppAssets.manager.get("ui/handguid.png", Texture.class);
            handTex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            handGuideImage = new Image(handTex);
            handGuideImage.setSize(100f, 193f); // ابعاد دست راهنما
            handGuideImage.setTouchable(Touchable.disabled);
        }
        handGuideImage.setPosition(x, y);
        // Alpha is restored because resetIdleTimer fades it to zero. clearActions also cancels a
        // pending fade-and-remove.
        handGuideImage.getColor().a = 1f;
        handGuideImage.clearActions();

        // Loops a diagonal nudge of 15 units out and back, one cycle every 0.8 s.
        handGuideImage.addAction(Actions.forever(Actions.sequence(
                Actions.moveBy(-15f, -15f, 0.4f, Interpolation.sine),
                Actions.moveBy(15f, 15f, 0.4f, Interpolation.sine)
        )));
        if (!handGuideImage.hasParent()) hudGroup.addActor(handGuideImage);
    }

    @Override
    public void render(float delta){
        super.render(delta);
        totalTimeSpentInPin+=delta;
        // Clamping at zero lets onRoundWon test timeRemaining<=0 to tell that the timer ran out.
        if(isTimerActive&&timeRemaining>0){ timeRemaining-=delta; if(timeRemaining<=0)timeRemaining=0; }
    }

    protected void onRoundWon(){
        int stars;
        // 0–1 mistakes give 10 stars, 2–3 give 8, and more give 5. An expired timer halves this
        // with integer division: 10→5, 8→4, 5→2.
        if(currentRoundMistakes<=1) stars=10; else if(currentRoundMistakes<=3) stars=8; else stars=5;
        if(isTimerActive&&timeRemaining<=0)stars=stars/2;

        Gdx.app.log("Aldalin_Score", "✅ پایان راند " + currentRound + " | خطاهای راند: " + currentRoundMistakes + " | ستاره: " + stars);

        totalEarnedStarsInPin+=stars;
        // Only an unhalved 10 or 8 earns ratio 1.0 or 0.7; any other total, halved ones included,
        // gets 0.4. Example: 2 mistakes with the timer out gives 8→4 stars, ratio 0.4, and the
        // academic type gains 4.0 earned points against 10 possible.
        float ratio=(stars==10)?1.0f:((stars==8)?0.7f:0.4f);

        // Each map adds to its existing value, or to zero when the key is absent. The max maps
        // always gain the full per-round maximum.
        float aScore=academicMaxScorePerRound*ratio; academicEarnedMap.put(academicType,(academicEarnedMap.containsKey(academicType)?academicEarnedMap.get(academicType):0f)+aScore); academicMaxMap.put(academicType,(academicMaxMap.containsKey(academicType)?academicMaxMap.get(academicType):0f)+academicMaxScorePerRound); academicRoundsMap.put(academicType,(academicRoundsMap.containsKey(academicType)?academicRoundsMap.get(academicType):0)+1);
        float cScore=cognitiveMaxScorePerRound*ratio; cognitiveEarnedMap.put(cognitiveType,(cognitiveEarnedMap.containsKey(cognitiveType)?cognitiveEarnedMap.get(cognitiveType):0f)+cScore); cognitiveMaxMap.put(cognitiveType,(cognitiveMaxMap.containsKey(cognitiveType)?cognitiveMaxMap.get(cognitiveType):0f)+cognitiveMaxScorePerRound); cognitiveRoundsMap.put(cognitiveType,(cognitiveRoundsMap.containsKey(cognitiveType)?cognitiveRoundsMap.get(cognitiveType):0)+1);

        // Cleared before currentRound advances so the next round starts with no mistakes and no
        // hint on screen.
        currentRoundMistakes=0;
        resetIdleTimer();

        currentRound++;

        if(currentRound>totalRounds) {
            // Touches are blocked while the finished progress bar is redrawn with every node
            // checked; after 1.5 s the pin is closed.
            stage.getRoot().setTouchable(Touchable.disabled);
            setupHUD();

            stage.addAction(Actions.sequence(
                    Actions.delay(1.5f),
                    Actions.run(new Runnable() { @Override public void run() { onGameFinished(); } })
            ));

        } else {
            // The global HUD is pulled out before stage.clear removes every actor and listener and
            // is re-added afterwards, so buildStage starts from an empty stage that still keeps the
            // HUD and the idle touch listener; hudGroup, which holds the hint hand, goes back on
            // top after the build, as on the first show.
            Actor hud = null;
            if (game.globalHud instanceof Actor) {
                hud = game.globalHud;
                stage.getRoot().removeActor(hud);
            }
            stage.clear();
            if (hud != null) stage.addActor(hud);
            stage.addListener(idleTouchListener);

            buildStage();
            stage.addActor(hudGroup);
        }
    }

    protected void onGameFinished(){
        Gdx.app.log("Aldalin_Score", "🏆 پایان پین! ستاره کل: " + totalEarnedStarsInPin + " | خطای کل: " + totalMistakesInPin);

        if(currentMode==GameMode.ALPHABET_MODE&&game.saveManager!=null){
            game.saveManager.recordPinComplete(letterId, pinId, nextPinId, isLastPinOfLetter, gameType, totalTimeSpentInPin, totalEarnedStarsInPin, totalMistakesInPin, academicEarnedMap, academicMaxMap, academicRoundsMap, cognitiveEarnedMap, cognitiveMaxMap, cognitiveRoundsMap);
            // "pin_3" gives completedIndex 2. The letter's unlocked index moves to 3 only if it
            // was exactly 2, so replaying an earlier pin unlocks nothing. Parse failures are
            // ignored.
            if(letterId!=null&&pinId!=null){try{String[]parts=pinId.split("_");int completedIndex=Integer.parseInt(parts[parts.length-1])-1;Preferences prefs=Gdx.app.getPreferences("aldalin_progress");int currentUnlocked=prefs.getInteger(letterId+"_unlocked_index",0);if(completedIndex==currentUnlocked){prefs.putInteger(letterId+"_unlocked_index",currentUnlocked+1);prefs.flush();}}catch(Exception e){}}
        }

        // Without a letterId, the player returns to the main menu instead of a letter's roadmap.
        if (letterId != null && !letterId.isEmpty()) {
            IslandRoadmapScreen nextScreen = new IslandRoadmapScreen(game, letterId);
            game.setScreen(new ConfettiTransitionScreen(game, this, nextScreen));
        } else {
            game.setScreen(new ConfettiTransitionScreen(game, this, new MainMenuScreen(game)));
        }
    }

    // به‌روزرسانی شمارنده کارهای باقی‌مانده با انیمیشن
    public void updateRemainingTasksCounter(int remainingTasks) {
        if (tasksLabel == null) return;

        String persianCount = toPersianDigits(String.valueOf(remainingTasks));
        // Cancelling the running animation keeps rapid updates from queueing. The text swaps at
        // the peak of the 0.15 s grow, then the label bounces back to 1.5.
        tasksLabel.clearActions();

        tasksLabel.addAction(Actions.sequence(
                Actions.scaleTo(1.8f, 1.8f, 0.15f, Interpolation.sineOut),

                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        tasksLabel.setText(persianCount);
                    }
                }),

                Actions.scaleTo(1.5f, 1.5f, 0.3f, Interpolation.bounceOut)
        ));
    }

    @Override
    public void hide() {
        super.hide();
        // Guide audio is stopped both on hide and on dispose, so a clip cannot keep playing after
        // the screen goes away.
        stopGuideAudio();
    }

    @Override
    public void dispose() {
        super.dispose();
        stopGuideAudio();
    }

    /**
     * Called after setupHUD on every round build; setupGameUI is called before it.
     */
    protected abstract void generateLevelData();
    protected abstract void setupGameUI();
}
