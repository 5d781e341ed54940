/*
 * Checks what the record store keeps across a quit and a new start, by running this class's main
 * in child JVMs. run gives each child user.home set to a temporary folder, so Host.start("file")
 * puts the record store in files there and a later run of the same test reads what the one before
 * it left. A child plays one scenario and prints "RESULT key=value" lines; the parent gathers them
 * into Properties and checks that the child exited with 0 and reached "done". Scenarios come in
 * pairs, the second run checking the first: change then check, win then resume, damage then fresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * Settings and a reset of progress, across a quit and a new start of the program: each run is a
 * JVM of its own whose record store lives in files under a fresh home folder.
 */
public class RestartTest {

    @Test
    public void settingsSurviveARestartAndResetClearsProgress() throws Exception {
        // A new folder for each test, so no test reads a record another one wrote.
        File home = Files.createTempDirectory("home").toFile();
        Properties first = run(home, "change");
        assertEquals("exit ends the program", "false", first.getProperty("running"));

        Properties second = run(home, "check");
        assertEquals("option 59 stays off", "false", second.getProperty("vibrationOn"));
        assertEquals("difficulty stays normal", "1", second.getProperty("difficulty"));
        // Cell 11 is 1 after the board cheat and 0 after the reset.
        assertEquals("the cheat had opened every cell", "1", second.getProperty("cellBefore"));
        assertEquals("reset leaves only the first cell open", "0", second.getProperty("cellAfter"));
        assertEquals("and says so", "true", second.getProperty("status62"));
        assertEquals("the reset is saved", "0", second.getProperty("savedCell"));
    }

    @Test
    public void progressAndTheContinuePointSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        Properties won = run(home, "win");
        // In the win run, clearing level 1 sets cell 0 to 2 and build choice 5 to 5; resume reads
        // both back and finds cell 1 opened.
        assertEquals("the level's cell is cleared", "2", won.getProperty("cell0"));
        assertEquals("a new build option", "5", won.getProperty("option5"));

        Properties again = run(home, "resume");
        assertEquals("2", again.getProperty("cell0"));
        assertEquals("1", again.getProperty("cell1"));
        assertEquals("5", again.getProperty("option5"));
        // The score printed on the kill in the win run must be the best of the rankings in the
        // next run.
        assertEquals("the rankings keep the score", won.getProperty("score"), again.getProperty("best"));
        // The first entry of the main menu, with the hidden bit masked off, is 103, the entry that
        // continues.
        assertEquals("the main menu offers to continue", "103", again.getProperty("firstItem"));
        assertEquals("the same level", won.getProperty("level"), again.getProperty("level"));
        // The tower built and upgraded once in the win run stands again at the cursor's cell after
        // continuing.
        assertEquals("the tower stands again", "1", again.getProperty("towerLevel"));
    }

    @Test
    public void aDamagedRecordIsReplacedByAFreshOne() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // The damage run writes a record of SaveLayout.SIZE zero bytes; the fresh run reads it as
        // a first run, and the record it then finds has 1 in byte 0 and MIN_SIZE bytes.
        run(home, "damage");
        Properties fresh = run(home, "fresh");
        assertEquals("read as a first run", "true", fresh.getProperty("firstRun"));
        assertEquals("1", fresh.getProperty("valid"));
        assertEquals(String.valueOf(SaveLayout.MIN_SIZE), fresh.getProperty("length"));
    }

    static Properties run(File home, String scenario) throws Exception {
        // The child uses the parent's classpath, with this class as its main class and the
        // scenario as its only argument.
        Process p = new ProcessBuilder("java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "RestartTest", scenario).redirectErrorStream(true).start();
        Properties result = new Properties();
        StringBuilder output = new StringBuilder();
        // Errors are merged into the same stream, and every line is kept so a failure message
        // shows the child's whole output.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                output.append(line).append('\n');
                // substring(7) drops the "RESULT " prefix, and Properties.load reads the rest as
                // one key=value pair.
                if (line.startsWith("RESULT ")) {
                    result.load(new java.io.StringReader(line.substring(7)));
                }
            }
        }
        // Any Throwable in the child gives exit code 1 after its stack trace, which then appears
        // in this message.
        assertEquals("run " + scenario + ":\n" + output, 0, p.waitFor());
        // play prints "done" only after its scenario branch has returned, so a missing key means
        // the run stopped partway.
        assertTrue("run " + scenario + " finished:\n" + output, result.containsKey("done"));
        return result;
    }

    /** One run of the program, as the test above asks for it. */
    public static void main(String[] args) {
        // The exit code is set explicitly, 0 or 1, so the parent's waitFor returns the scenario's
        // outcome.
        try {
            play(args[0]);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            System.exit(1);
        }
        System.exit(0);
    }

    static void play(String scenario) {
        // "file" keeps the record store in files under the user.home given by run.
        Host.start("file");
        Host.toMainMenu();
        if (scenario.equals("damage")) {
            // long enough, but not marked valid
            GameCanvas.saveRecord("Invaders", new byte[SaveLayout.SIZE]);
        } else if (scenario.equals("fresh")) {
            print("firstRun", Host.field("askSkill"));
            print("valid", GameCanvas.loadRecord("Invaders")[0]);
            print("length", GameCanvas.loadRecord("Invaders").length);
        } else if (scenario.equals("win")) {
            // The main-menu cheat opens every cell; FIRE closes its prompt before a new game
            // starts.
            Host.type("287833");
            Host.press(Host.FIRE);
            Host.select(104);
            Host.play();
            // F1 sends the waves, the first enemy is killed on the event thread, and the wait on
            // levelScore makes sure the kill was counted before the score is printed.
            Host.press(Host.LEFT_SOFT);
            Host.waitFor("an enemy", () -> Unit.enemiesAlive() > 0);
            GameCanvas.display.callSerially(() -> GameScreen.liveEnemies[0].hurt(10000));
            Host.waitFor("the kill", () -> (Integer) Host.field("levelScore") > 0);
            print("score", Host.field("levelScore"));
            // 1379 ends the level; FIRE is pressed through whatever screens follow until the board
            // (state 7) shows.
            Host.type("1379");
            while (GameScreen.stateId != 7) {
                Host.press(Host.FIRE);
            }
            print("cell0", ((int[]) Host.field("boardStates"))[0]);
            print("option5", ((int[]) Host.field("buildChoices"))[5]);
            Host.press(Host.RIGHT_SOFT);
            Host.waitForState(6);
            // A second new game gets a tower built and upgraded, then entry 52 on the pause menu
            // with two yes answers ends the program with the level saved for resume.
            Host.select(104);
            Host.play();
            print("level", Host.field("levelIndex"));
            PersistTest.buildAndUpgrade();
            Host.press(Host.RIGHT_SOFT);
            Host.waitForState(12);
            Host.select(52);
            Host.answer(true);
            Host.answer(true);
            Host.waitFor("the end", () -> !GameCanvas.running);
        } else if (scenario.equals("resume")) {
            int level = (Integer) Host.field("levelIndex");
            print("cell0", ((int[]) Host.field("boardStates"))[0]);
            print("cell1", ((int[]) Host.field("boardStates"))[1]);
            print("option5", ((int[]) Host.field("buildChoices"))[5]);
            print("best", ((int[]) Host.field("rankScores"))[0]);
            // The hidden bit is masked off the first entry, as in Host.item.
            print("firstItem", ((int[]) Host.field("menuItems"))[0] & 0xfffffff);
            Host.select(103);
            Host.play();
            print("level", Host.field("levelIndex"));
            print("towerLevel", Host.towerAt(GameScreen.hero.cellIndex()).upgradeLevel);
        } else if (scenario.equals("change")) {
            // Entries 59 and 28 under the options change two settings; check expects them as
            // vibrationOn false and skillLevel 1.
            Host.select(47);
            Host.select(57);
            Host.waitForState(9);
            Host.select(59);
            Host.select(28);
            Host.press(Host.RIGHT_SOFT);
            Host.waitForState(8);
            Host.press(Host.RIGHT_SOFT);
            Host.waitForState(6);
            Host.select(52);
            Host.answer(true);
            Host.waitFor("the end", () -> !GameCanvas.running);
            // Printed after the end, so it reports false once exit has stopped the frames.
            print("running", GameCanvas.running);
        } else {
            // Any other scenario name runs the check of what change saved.
            print("vibrationOn", Host.field("vibrationOn"));
            print("difficulty", Host.field("skillLevel"));
            // The cheat code (2 8 7 8 3 3) on the main menu, then on the board, opens every cell.
            String code = "287833";
            for (int i = 0; i < code.length(); i++) {
                Host.press(code.charAt(i));
            }
            Host.press(Host.FIRE);
            Host.select(39);
            Host.waitForState(25);
            Host.press(Host.FIRE);
            Host.waitForState(7);
            for (int i = 0; i < code.length(); i++) {
                Host.press(code.charAt(i));
            }
            Host.press(Host.FIRE);
            print("cellBefore", ((int[]) Host.field("boardStates"))[11]);
            Host.press(Host.RIGHT_SOFT);
            Host.waitForState(6);
            Host.select(47);
            Host.select(57);
            Host.waitForState(9);
            // Entry 58 is the reset; after yes the prompt turns to a status (promptKind 0) whose
            // text must be text 62.
            Host.select(58);
            Host.answer(true);
            Host.waitFor("the status", () -> (Integer) Host.field("promptKind") == 0);
            print("cellAfter", ((int[]) Host.field("boardStates"))[11]);
            print("status62", Host.field("promptText").equals(GameCanvas.textFor(62)));
            // Board cells are saved from byte 6 of the record on, so cell 11 is byte 17.
            print("savedCell", GameCanvas.loadRecord("Invaders")[6 + 11]);
        }
        print("done", true);
    }

    static void print(String key, Object value) {
        // Each line is one key=value pair that Properties.load in run can read.
        System.out.println("RESULT " + key + "=" + value);
    }
}
