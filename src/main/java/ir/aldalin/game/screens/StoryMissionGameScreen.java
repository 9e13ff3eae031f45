package ir.aldalin.game.screens;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.logic.StoryMissionData;

public class StoryMissionGameScreen extends BaseMiniGameScreen {
    private final StoryMissionData story;

    public StoryMissionGameScreen(AldalinGame game, String letterId, String pinId, GameMode currentMode, StoryMissionData story) {
        super(game, letterId, pinId, "STORY_MISSION", currentMode, 1, story != null && story.rounds != null ? story.rounds.size() : 1);
        this.story = story;
    }

    @Override
    protected void generateLevelData() {
    }

    @Override
    protected void setupGameUI() {
    }
}
