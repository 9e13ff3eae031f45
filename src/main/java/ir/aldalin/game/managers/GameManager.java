/*
 * Opens the mini-game for a roadmap pin. The pin is found by id in AppAssets.roadmapData, and
 * SaveManager supplies a difficulty for the pin's game type. A matching screen is then built in
 * alphabet mode with the pin's letter id, pin id, difficulty and round count. That screen is
 * wrapped in a BalloonTransitionScreen that starts from the screen now showing. Story missions
 * also look up their story data, and a pin that isn't found or has an unmatched type only writes a
 * log line.
 */
package ir.aldalin.game.managers;

import com.badlogic.gdx.Gdx;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.PinData;
import ir.aldalin.game.logic.StoryMissionData;
import ir.aldalin.game.screens.BalloonAlphabetGameScreen;
import ir.aldalin.game.screens.BalloonTransitionScreen;
import ir.aldalin.game.screens.BaseMiniGameScreen;
import ir.aldalin.game.screens.ColorSortingGameScreen;
import ir.aldalin.game.screens.LetterDiscoveryGameScreen;
import ir.aldalin.game.screens.MemoryMatchGameScreen;
import ir.aldalin.game.screens.MemoryRecallGameScreen;
import ir.aldalin.game.screens.OddOneOutGameScreen;
import ir.aldalin.game.screens.PathFinderGameScreen;
import ir.aldalin.game.screens.PatternGameScreen;
import ir.aldalin.game.screens.PlacementGameScreen;
import ir.aldalin.game.screens.SeekAndFindGameScreen;
import ir.aldalin.game.screens.StoryMissionGameScreen;
import ir.aldalin.game.screens.TracingGameScreen;
import ir.aldalin.game.screens.UnblockPuzzleGameScreen;

// اجرای بازی‌های کوچک بر اساس دیتای پین‌ها
public class GameManager {

    /**
     * Holds the difficulty source for every launch; it is set once in the constructor and never
     * reassigned.
     */
    private final SaveManager saveManager;

    public GameManager(SaveManager saveManager) {
        this.saveManager = saveManager;
    }

    /**
     * Each screen receives pinData.letterId from the looked-up pin, not the letterId argument. If
     * pinId is null, pin.pinId.equals(null) is false for every pin, so it ends in the not-found
     * log.
     */
    public void launchMiniGame(AldalinGame game, String letterId, String pinId) {
        // دریافت دیتای پین از منیجر منابع
        PinData pinData = null;
        // A null roadmap list is handled the same as an empty one: pinData stays null and the
        // method returns below.
        if (AppAssets.roadmapData != null) {
            for (PinData pin : AppAssets.roadmapData) {
                // Each entry's pinId must be non-null, since equals is called on it. The first
                // matching pin wins, so a later pin with the same id is never launched.
                if (pin.pinId.equals(pinId)) {
                    pinData = pin;
                    break;
                }
            }
        }

        // When nothing matched, the current screen is left unchanged and no difficulty is
        // requested.
        if (pinData == null) {
            Gdx.app.log("GameManager", "دیتایی برای این پین یافت نشد: " + pinId);
            return;
        }

        // استفاده از SaveManager برای محاسبه درجه سختی بازی که باید اجرا شود
        int currentDifficulty = saveManager.getDynamicDifficulty(pinData.gameType);
        // The difficulty is fetched once per launch before the type is checked. The same value
        // goes to every constructor below except the story mission one.
        System.out.println("اجرای بازی: " + pinData.gameType + " با درجه سختی: " + currentDifficulty);

        // The literal is the receiver of equals, so a null gameType matches no branch and reaches
        // the final log. Matching is exact and case-sensitive.
        if ("PATTERN_MATCHING".equals(pinData.gameType)) {
            PatternGameScreen patternScreen = new PatternGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            // game.getScreen() is evaluated as an argument before setScreen runs, so the
            // transition gets the outgoing screen and the new one. The same pattern repeats in
            // every branch.
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), patternScreen));
        } else if ("ODD_ONE_OUT".equals(pinData.gameType)) {
            OddOneOutGameScreen oddScreen = new OddOneOutGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), oddScreen));
        } else if ("UNBLOCK_PUZZLE".equals(pinData.gameType)) {
            UnblockPuzzleGameScreen unblockScreen = new UnblockPuzzleGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), unblockScreen));
        } else if ("COLOR_SORTING".equals(pinData.gameType)) {
            // Unlike most branches, this constructor takes no gameType argument.
            ColorSortingGameScreen colorScreen = new ColorSortingGameScreen(game, pinData.letterId, pinData.pinId, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), colorScreen));
        } else if ("PATH_FINDER".equals(pinData.gameType)) {
            PathFinderGameScreen pathScreen = new PathFinderGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), pathScreen));
        } else if ("MEMORY_RECALL".equals(pinData.gameType)) {
            MemoryRecallGameScreen memoryScreen = new MemoryRecallGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), memoryScreen));
        } else if ("MEMORY_MATCH".equals(pinData.gameType)) {
            MemoryMatchGameScreen memMatchScreen = new MemoryMatchGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), memMatchScreen));
        } else if ("SEEK_AND_FIND".equals(pinData.gameType)) {
            SeekAndFindGameScreen seekScreen = new SeekAndFindGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), seekScreen));
        } else if ("BALLOON_ALPHABET".equals(pinData.gameType)) {
            BalloonAlphabetGameScreen balloonScreen = new BalloonAlphabetGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), balloonScreen));
        } else if ("TRACING_GAME".equals(pinData.gameType)) {
            // Like the colour sorting screen, the tracing screen is built without the gameType
            // string.
            TracingGameScreen tracingScreen = new TracingGameScreen(game, pinData.letterId, pinData.pinId, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), tracingScreen));
        } else if ("PLACEMENT_GAME".equals(pinData.gameType)) {
            PlacementGameScreen placementScreen = new PlacementGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), placementScreen));
        }
        else if ("LETTER_DISCOVERY".equals(pinData.gameType)) {
            LetterDiscoveryGameScreen discoveryScreen = new LetterDiscoveryGameScreen(game, pinData.letterId, pinData.pinId, pinData.gameType, BaseMiniGameScreen.GameMode.ALPHABET_MODE, currentDifficulty, pinData.totalRounds);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), discoveryScreen));
        }
        else if ("STORY_MISSION".equals(pinData.gameType)) {
            // For story pins, the pin's letterId is used as the story id. If storiesData is null
            // or no storyId matches, story stays null and is passed on as null. Each story's
            // storyId must be non-null for the equals call.
            StoryMissionData story = null;
            if (AppAssets.storiesData != null) {
                for (StoryMissionData s : AppAssets.storiesData) {
                    if (s.storyId.equals(pinData.letterId)) {
                        story = s;
                        break;
                    }
                }
            }
            // The story screen gets the story record instead of a difficulty and round count.
            StoryMissionGameScreen storyScreen = new StoryMissionGameScreen(game, pinData.letterId, pinData.pinId, BaseMiniGameScreen.GameMode.ALPHABET_MODE, story);
            game.setScreen(new BalloonTransitionScreen(game, game.getScreen(), storyScreen));
        }
        else {
            // An unrecognised type only logs; no screen is created and the display does not
            // change.
            Gdx.app.log("GameManager", "بازی هنوز پیاده‌سازی نشده است: " + pinData.gameType);
        }

    }
}
