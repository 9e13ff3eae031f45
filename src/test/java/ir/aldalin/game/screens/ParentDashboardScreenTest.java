/*
 * Runs the full game headless to the avatar maker, then opens the main menu and passes the
 * parental gate on its keypad. It checks which dashboard section shows for the stored phone and
 * premium state, that the discount field refuses a short and an unknown code, and that a pending
 * update puts a banner on the menu. Actors are found by walking the stage tree with all and image,
 * which matches an Image by the asset manager's texture for a path. Clicks call each
 * ClickListener's clicked directly. All tests share one game and profile, and throughTheGate
 * rewrites the profile's system data before each visit.
 */
package ir.aldalin.game.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import ir.aldalin.game.AldalinGame;
import ir.aldalin.game.HeadlessGameRunner;
import ir.aldalin.game.managers.AppAssets;
import ir.aldalin.game.models.UserProfile;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The real game, from the splash's loading: the parental gate into the dashboard, and the update banner. */
public class ParentDashboardScreenTest {
    /**
     * Expected error text for a code that is too short, compared with the label's text exactly.
     */
    private static final String SHORT_CODE = " .\ufeaa\ufeb7\ufe8e\ufe91 \ufeae\ufe98\ufb90\ufe8d\ufead\ufe8e\ufb90 \u06f8 \ufeaa\ufbfe\ufe8e\ufe91 \ufed2\ufbff\ufed4\ufea8\ufe97 \ufeaa\ufb90";
    /**
     * Expected error text for a code of valid length that is refused.
     */
    private static final String REFUSED_CODE = " .\ufe96\ufeb3\ufe8d \ufbfd\ufec0\ufed8\ufee8\ufee3 \ufe8e\ufbfe \ufeae\ufe92\ufe98\ufecc\ufee3\ufe8e\ufee7 \ufed2\ufbff\ufed4\ufea8\ufe97 \ufeaa\ufb90";
    private static AldalinGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = new AldalinGame();
        HeadlessGameRunner.start(game);
        // A new player goes from the splash through the balloons to the avatar maker.
        HeadlessGameRunner.waitFor(() -> game.getScreen() instanceof AvatarScreen, 60000);
    }

    private static void click(Actor a) {
        // clicked is called directly with an empty event at 0,0, so no touch, hit test or stage
        // routing takes part.
        for (EventListener l : a.getListeners()) if (l instanceof ClickListener) ((ClickListener) l).clicked(new InputEvent(), 0, 0);
    }

    /**
     * Depth-first walk that adds a node before its children, so results come in tree order and
     * get(0) picks the first match.
     */
    private static void collect(Actor a, Class<?> type, List<Actor> out) {
        if (type.isInstance(a)) out.add(a);
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) collect(c, type, out);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Actor> List<T> all(Actor root, Class<T> type) {
        List<Actor> out = new ArrayList<>();
        collect(root, type, out);
        // The unchecked cast holds because collect adds only instances of type.
        return (List<T>) (List<?>) out;
    }

    /** The image drawing the manager's texture for path, or null. */
    private static Image image(Actor root, String path) {
        // Images are matched by identity with the manager's loaded texture, so an image drawing a
        // separate texture made from the same file would not match.
        Texture tex = AppAssets.manager.get(path, Texture.class);
        for (Image img : all(root, Image.class)) {
            if (img.getDrawable() instanceof TextureRegionDrawable && ((TextureRegionDrawable) img.getDrawable()).getRegion().getTexture() == tex) return img;
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static MainMenuScreen openMainMenu() throws Exception {
        return HeadlessGameRunner.onRenderThread(() -> {
            MainMenuScreen menu = new MainMenuScreen(game);
            game.setScreen(menu);
            return menu;
        });
    }

    /** Main menu, the parent button, then the gate's question answered on its keypad. */
    private static ParentDashboardScreen throughTheGate(String phone, boolean premium) throws Exception {
        UserProfile.SystemData system = game.saveManager.profile.system;
        system.userPhoneNumber = phone;
        system.isPremium = premium;
        // A premium profile gets an expiry 30 days after today as an ISO date string; otherwise
        // the expiry is empty.
        system.premiumExpiryDate = premium ? LocalDate.now().plusDays(30).toString() : "";
        MainMenuScreen menu = openMainMenu();
        return HeadlessGameRunner.onRenderThread(() -> {
            click(image(menu.stage.getRoot(), "ui/btn_parent.png"));
            ParentalGateOverlay gate = all(menu.stage.getRoot(), ParentalGateOverlay.class).get(0);
            Table keypad = all((Group) field(gate, "panelGroup"), Table.class).get(0);
            // The gate's answer is read from its private field and typed digit by digit.
            for (char d : ((String) field(gate, "expectedAnswer")).toCharArray()) {
                // Keypad cells are taken as 1 to 9 at indices 0 to 8 and 0 at index 9: '3' clicks
                // index 2, '0' clicks index 9.
                click(keypad.getChildren().get(d == '0' ? 9 : d - '1'));
            }
            // The switch to the dashboard must happen within the last click itself, with no frames
            // rendered.
            assertTrue(game.getScreen() instanceof ParentDashboardScreen);
            return (ParentDashboardScreen) game.getScreen();
        });
    }

    private static boolean visible(ParentDashboardScreen dash, String table) throws Exception {
        return ((Table) field(dash, table)).isVisible();
    }

    @Test
    public void gateOpensTheDashboardOnPhoneRegistrationWhenNoPhoneIsStored() throws Exception {
        ParentDashboardScreen dash = throughTheGate("", false);
        HeadlessGameRunner.onRenderThread(() -> {
            assertTrue(visible(dash, "mobileTable"));
            assertFalse(visible(dash, "bannersTable"));
            assertFalse(visible(dash, "feedbackTable"));
            return null;
        });
    }

    @Test
    public void gateOpensTheDashboardOnTheReportsWithTheProfilesFigures() throws Exception {
        UserProfile.EngagementData engagement = game.saveManager.profile.engagement;
        // Play time and active days are set before the gate, so the dashboard builds its report
        // cards from these figures.
        engagement.totalPlayTimeSeconds = 7200;
        engagement.totalActiveDays = 3;
        // A stored phone and 30 days of premium lead to the reports instead of the purchase
        // banners.
        ParentDashboardScreen dash = throughTheGate("09120000000", true);
        HeadlessGameRunner.onRenderThread(() -> {
            assertFalse(visible(dash, "mobileTable"));
            assertTrue(visible(dash, "feedbackTable"));
            List<String> figures = new ArrayList<>();
            for (Label l : all((Table) field(dash, "feedbackTable"), Label.class)) figures.add(l.getText().toString());
            // Days left, then the daily average (120 min over 3 days), minutes and active days on the cards.
            assertTrue(figures.toString(), figures.containsAll(List.of("\u06f3\u06f0", "\u06f4\u06f0", "\u06f1\u06f2\u06f0", "\u06f3")));
            // The reports also carry the image loaded for "ui/tamas.png".
            assertNotNull(image((Table) field(dash, "feedbackTable"), "ui/tamas.png"));
            return null;
        });
    }

    @Test
    public void discountFieldRefusesShortAndUnknownCodes() throws Exception {
        ParentDashboardScreen dash = throughTheGate("09120000000", false);
        Table codeTable = HeadlessGameRunner.onRenderThread(() -> {
            assertTrue(visible(dash, "bannersTable"));
            // The table is returned so its visibility can be awaited outside the render thread.
            click(image((Table) field(dash, "bannersTable"), "ui/kharid.png"));
            return (Table) field(dash, "codeTable");
        });
        // The code table becomes visible only after the click, not during it, so this polls for up
        // to 5000 ms.
        HeadlessGameRunner.waitFor(codeTable::isVisible, 5000);
        HeadlessGameRunner.onRenderThread(() -> {
            TextField input = all(codeTable, TextField.class).get(0);
            Image submit = image(codeTable, "ui/enter_code.png");
            // The first label found in the code table is taken as the error label.
            Label error = all(codeTable, Label.class).get(0);
            // Five characters must be refused as short; the eight-character code below gets past
            // that and is refused as unknown.
            input.setText("ABC12");
            click(submit);
            assertTrue(error.isVisible());
            assertEquals(SHORT_CODE, error.getText().toString());
            input.setText("ABCD1234");
            click(submit);
            assertEquals(REFUSED_CODE, error.getText().toString());
            // After a refused code, usedDiscountCode stays empty and no subscription is active.
            assertEquals("", game.saveManager.profile.system.usedDiscountCode);
            assertFalse(game.saveManager.hasActiveSubscription());
            return null;
        });
    }

    @Test
    public void mainMenuShowsTheUpdateBannerWhenAnUpdateIsPending() throws Exception {
        MainMenuScreen menu = openMainMenu();
        // Called from the test thread; the banner is then awaited by polling for its image for up
        // to 5000 ms.
        game.showUpdateBanner(2L, "bazaar");
        HeadlessGameRunner.waitFor(() -> image(menu.stage.getRoot(), "ui/bazaar.png") != null, 5000);
        // Clearing the flag keeps the pending update from carrying over into later tests on the
        // shared game.
        HeadlessGameRunner.onRenderThread(() -> game.hasPendingUpdate = false);
    }
}
