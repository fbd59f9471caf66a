/*
 * Drives the stress-test dialog through its Swing buttons, as a user would. It runs against the
 * registered PushServerStub and the test_msg table, reached with the DbPropertyCache settings.
 * openDialog empties the table, shows a ServerView, clicks its button and takes the dialog from
 * the window's owned windows. press fills the two count fields and clicks a button by its label on
 * the event thread. The numbered tests depend on each other's table contents and threads, so they
 * run in order. An unnumbered test runs this class's main in a child JVM to check malformed
 * settings files.
 */
package test.micesoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miledor.minerva.appserver.StandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import pushstub.PushServerStub;
import pushstub.PushServerStub.SentMsg;
import test.ServerView;
import test.micesoft.data.AppData;
import test.micesoft.data.DbPropertyCache;
import test.micesoft.handler.MsgStateHandler;

/**
 * The stress test as a user runs it: ServerView's button opens the dialog, whose buttons insert
 * sample rows and send them; the rows end sent and tracked in MariaDB.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MiceTestDialogTest {

    static PushServerStub sStub;
    static ServerView sView;
    static MiceTestDialog sDialog;

    @BeforeAll
    static void openDialog() throws Exception {
        sStub = StandIn.register();
        // An empty table means the counts below see only rows these tests insert.
        execute("delete from test_msg");

        sView = new ServerView();
        // invokeAndWait makes the click, and with it the dialog's creation, finish before the
        // owned windows are searched.
        SwingUtilities.invokeAndWait(() -> {
            sView.setVisible(true);
            find(sView, AbstractButton.class).get(0).doClick();
        });
        // Keeps the last owned window; the cast fails if that window is not a MiceTestDialog.
        for (Window window : sView.getOwnedWindows()) {
            sDialog = (MiceTestDialog) window;
        }
        assertNotNull(sDialog);
    }

    static Connection connect() throws Exception {
        DbPropertyCache prop = new DbPropertyCache();
        // Builds a jdbc:mysql URL of host:port/name from DbPropertyCache. Each call opens a new
        // connection, which callers close with try-with-resources.
        return DriverManager.getConnection("jdbc:mysql://" + prop.getTestDbHost() + ":" + prop.getTestDbPort() + "/"
                + prop.getTestDbName(), prop.getTestDbUserId(), prop.getTestDbUserPass());
    }

    static void execute(String sql) throws Exception {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(sql);
        }
    }

    /**
     * where is pasted into the SQL text, so callers pass only fixed conditions written in this
     * class.
     */
    static int count(String where) throws Exception {
        try (Connection conn = connect(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select count(*) from test_msg where " + where)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Searches the component tree depth first, adding a parent before its children, so index 0 is
     * the first match in component order.
     */
    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * The first text field gets anCount and the second iosCount. Every button whose text equals
     * the label is clicked.
     */
    static void press(String button, String anCount, String iosCount) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = find(sDialog, JTextField.class);
            fields.get(0).setText(anCount);
            fields.get(1).setText(iosCount);
            for (AbstractButton b : find(sDialog, AbstractButton.class)) {
                if (b.getText().equals(button)) {
                    b.doClick();
                }
            }
        });
    }

    @Test
    @Order(1)
    void nonNumberCountInsertsNothing() throws Exception {
        // A non-numeric count must insert nothing; the fixed 2 s sleep gives the dialog time to
        // act before counting.
        press("메시지 insert", "two", "1");

        Thread.sleep(2000);
        assertEquals(0, count("1=1"));
    }

    @Test
    @Order(2)
    void rowsAreSentTrackedAndWrittenBack() throws Exception {
        press("메시지 insert", "2", "1");
        // Counts 2 and 1 must yield two rows with device_os 1 and one with device_os 2.
        // countOrZero keeps waitFor polling through SQL errors.
        StandIn.waitFor(() -> countOrZero("device_os = 1") == 2 && countOrZero("device_os = 2") == 1);

        press("테스트폰 발신", "2", "1");
        // Polls for up to 90 s until the status text reports three sends, three tracks and three
        // database updates.
        for (int i = 0; i < 90 && !sDialog.display.getText().contains("msg send:3 msg track:3 msg db update:3"); i++) {
            Thread.sleep(1000);
        }
        press("중지", "2", "1");
        // Two readings of the display taken 1.5 s apart after pressing "중지" must match, so nothing
        // is still updating it.
        Thread.sleep(1500);
        String status = sDialog.display.getText();
        Thread.sleep(1500);
        assertEquals(status, sDialog.display.getText());

        // Each row must match the stub's record of its message: the single target is the row's
        // device, both flags are Y, ro_state is STATE_SENT and read_t equals the stub's send time.
        try (Connection conn = connect(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select ro_device_id, is_sent, ro_msg_id, is_track, ro_state, read_t from test_msg")) {
            int rows = 0;
            while (rs.next()) {
                rows++;
                SentMsg msg = sStub.mMessages.get(rs.getString("ro_msg_id"));
                assertEquals(List.of(rs.getString("ro_device_id")), msg.mTargets);
                assertEquals("Y", rs.getString("is_sent"));
                assertEquals("Y", rs.getString("is_track"));
                assertEquals(PushServerStub.STATE_SENT, rs.getInt("ro_state"));
                assertEquals(msg.mSendTime, rs.getLong("read_t"));
            }
            assertEquals(3, rows);
        }
    }

    @Test
    @Order(3)
    void stopEndsTheReaderInTheMiddleOfABatch() throws Exception {
        // 4000 unsent rows keep the reader busy when "중지" is pressed.
        press("메시지 insert", "2000", "2000");
        StandIn.waitFor(() -> countOrZero("is_sent = 'N'") == 4000);
        int sent = sStub.mMessages.size();

        press("테스트폰 발신", "2000", "2000");
        // "중지" is pressed only after at least one new message reached the stub, so the reader is
        // known to be running.
        StandIn.waitFor(() -> sStub.mMessages.size() > sent);
        press("중지", "2000", "2000");

        // Success means no thread named DbReader is left.
        StandIn.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("DbReader")));
    }

    @Test
    @Order(4)
    void theDialogOpensAgainWhileTheFirstIsOpen() throws Exception {
        // A second click while the first dialog is still open must add a second visible dialog.
        SwingUtilities.invokeAndWait(() -> find(sView, AbstractButton.class).get(0).doClick());

        assertEquals(2, Arrays.stream(sView.getOwnedWindows()).filter(w -> w instanceof MiceTestDialog && w.isVisible()).count());
    }

    @Test
    @Order(5)
    void stopHandlerEndsItsTimerThreads() throws Exception {
        MsgStateHandler handler = MsgStateHandler.getInstance();
        long timers = StandIn.timerThreads();

        // stopHandler must end three Timer threads, measured against the count just before it; the
        // 200 ms sleep gives them time to exit.
        handler.stopHandler();

        Thread.sleep(200);
        assertEquals(timers - 3, StandIn.timerThreads());
    }

    @Test
    void aMalformedSettingsFileEndsTheProgramAndIsLeftAsItWas() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Each settings file in turn is broken with truncated JSON, while the other is copied
        // intact into a fresh temp data directory.
        for (String file : List.of(DbPropertyCache.PROPERTY_FILE, AppData.PROPERTY_FILE)) {
            Path data = Files.createDirectory(Files.createTempDirectory("settings").resolve("data"));
            Files.copy(Path.of("data", DbPropertyCache.PROPERTY_FILE), data.resolve(DbPropertyCache.PROPERTY_FILE));
            Files.copy(Path.of("data", AppData.PROPERTY_FILE), data.resolve(AppData.PROPERTY_FILE));
            Files.writeString(data.resolve(file), "{\"test_db_host\":");

            // The child JVM runs with the temp directory as its working directory, so relative
            // data/ paths resolve to the copies.
            Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), MiceTestDialogTest.class.getName())
                    .directory(data.getParent().toFile()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertTrue(program.waitFor(60, TimeUnit.SECONDS));
            // Exit code 1 is expected, and the broken file must be unchanged, so a failed load
            // must not write it back.
            assertEquals(1, program.exitValue(), file);
            assertEquals("{\"test_db_host\":", Files.readString(data.resolve(file)));
        }
    }

    /**
     * The program started by aMalformedSettingsFileEndsTheProgramAndIsLeftAsItWas: a worker thread,
     * as in the dialog, loads both settings files and writes the data file back.
     */
    public static void main(String[] args) throws InterruptedException {
        Thread worker = new Thread(() -> AppData.getInstance().setLastInsertTimePivot(1));
        worker.start();
        // join keeps main from returning before the worker ends.
        worker.join();
    }

    /**
     * Any failure, such as the table not being reachable yet, counts as 0, so waitFor keeps
     * polling instead of throwing.
     */
    static int countOrZero(String where) {
        try {
            return count(where);
        } catch (Exception e) {
            return 0;
        }
    }
}
