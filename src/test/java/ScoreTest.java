/*
 * Runs the score board, ResultScreen, against the score server from stubs/ScoreServer.java, run as
 * a separate JVM on a free loopback port, with the game started headless through Phone. The game
 * gets the server's address from the gts.scoreserver system property; one test points it at port 1
 * for a while to make the request fail, then restores it. Tests reach a board from menu item 3, by
 * losing level 1 with a chosen amount of gold, or by building a ResultScreen and calling its
 * methods. In these tests board state 0 is the local list, 1 a new high score and 4 a shown chart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The score board jobs, against the score-server stand-in on a free loopback port.
 */
public class ScoreTest
{
    private static Process server;
    private static String address;

    @BeforeClass
    public static void startServerAndPhone() throws Exception
    {
        int port;
        // Binding port 0 lets the system pick a free port, which is released again before the
        // server binds it.
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", String.valueOf(port)).start();
        // Blocks until the server prints its one start-up line, so it is listening before the game
        // sends anything; the line itself is not checked.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        address = "http://127.0.0.1:" + port;
        System.setProperty("gts.scoreserver", address);
        Phone.start();
        Phone.waitFor(() -> GameScreen.state == 0 && !GameScreen.dirty);
    }

    @AfterClass
    public static void stopServer()
    {
        // The server keeps scores only in memory, so ending it discards everything the tests sent.
        server.destroy();
    }

    private static Display display()
    {
        return Display.getDisplay(GTSMIDlet.instance);
    }

    /** A key or a tap, then time for the board's loop, which looks every 100 ms. */
    private static void key(ResultScreen board, int code)
    {
        board.keyPressed(code);
        Phone.sleep(300);
    }

    private static void tap(ResultScreen board, int x, int y)
    {
        board.pointerPressed(x, y);
        Phone.sleep(300);
    }

    private static ResultScreen openBoard()
    {
        Phone.toMenu();
        while (Phone.screen.mainMenuCursor[0] != 3) Phone.tap(-4);
        Phone.tap(-5);
        Phone.waitFor(() -> Phone.current() instanceof ResultScreen);
        return (ResultScreen) Phone.current();
    }

    private static ResultScreen failWithGold(int gold)
    {
        // The gold set here becomes the score, and emptying the player's bar ends the level in
        // state 22, where fire leads to the board.
        GameLevel game = Phone.play(1);
        GameScreen.gold = gold;
        game.player.barLength = 0;
        Phone.waitFor(() -> GameScreen.state == 22);
        Phone.tap(-5);
        Phone.waitFor(() -> Phone.current() instanceof ResultScreen);
        return (ResultScreen) Phone.current();
    }

    private static void post(String path, String body) throws Exception
    {
        // Sends a form straight to the server to fill a chart; the request is only made once the
        // response stream is opened.
        HttpURLConnection c = (HttpURLConnection) new URL(address + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream())
        {
            out.write(body.getBytes());
        }
        c.getInputStream().close();
    }

    private static ResultScreen chart(int gameId)
    {
        ResultScreen board = new ResultScreen(display(), Phone.screen);
        board.showScores(gameId);
        key(board, -5);
        Phone.waitFor(() -> board.state == 4);
        board.running = false;
        return board;
    }

    @Test
    public void theLocalBoardPagesAndItsBackButtonReturnsToTheGame()
    {
        ResultScreen board = openBoard();
        // The local board opens in state 0, with unused places named "empty"; a tap near the
        // bottom-left corner works as its back button.
        assertEquals(0, board.state);
        assertEquals("empty", board.names[4]);
        key(board, -2);
        assertEquals(1, board.pageIndex);
        key(board, -1);
        assertEquals(0, board.pageIndex);
        tap(board, 10, board.h - 10);
        Phone.waitFor(() -> Phone.current() == Phone.screen);
    }

    @Test
    public void viewingOnlineShowsTheChartOrTheNetworkError()
    {
        ResultScreen board = openBoard();
        // Fire fetches the chart and fire again returns to state 0; with nothing reachable at port
        // 1 the fetch still ends in state 4, but showOnline is false and the first response line
        // holds the error text.
        key(board, -5);
        Phone.waitFor(() -> board.state == 4);
        assertTrue(board.showOnline);
        key(board, -5);
        assertEquals(0, board.state);
        System.setProperty("gts.scoreserver", "http://127.0.0.1:1");
        try
        {
            key(board, -5);
            Phone.waitFor(() -> board.state == 4);
            assertFalse(board.showOnline);
            assertEquals("网络连接失败", board.resp[0]);
        }
        finally
        {
            System.setProperty("gts.scoreserver", address);
        }
    }

    @Test
    public void aHighScoreTakesALetterAndDigitNameAndIsStoredOnlyOnConfirm()
    {
        // 1000 gold beats the local list, so the board opens in state 1 and fire asks for a name.
        final ResultScreen board = failWithGold(1000);
        assertEquals(1, board.state);
        key(board, -5);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        // A name with a space is refused with an Alert, playerName stays at its default, and the
        // form comes back afterwards.
        board.textName.setString("a b");
        board.commandAction(board.ok, board.form);
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        assertEquals("YourName", board.playerName);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        board.textName.setString("Ace7");
        board.commandAction(board.ok, board.form);
        Phone.waitFor(() -> Phone.current() == board);
        // A tap at the bottom-right corner confirms, putting "Ace7" first, which a new
        // ResultScreen then reads from the store.
        tap(board, board.w - 10, board.h - 10);
        assertEquals(0, board.state);
        ResultScreen stored = new ResultScreen(display(), Phone.screen);
        assertEquals("Ace7", stored.names[0]);
        assertEquals("1000", stored.scores[0]);
        ResultScreen again = failWithGold(2000);
        // This time the bottom-left tap leaves without confirming, so 2000 is never stored.
        tap(again, 10, again.h - 10);
        assertEquals(0, again.state);
        assertFalse(Arrays.asList(new ResultScreen(display(), Phone.screen).scores).contains("2000"));
    }

    @Test
    public void uploadingSendsTheScoreAndShowsTheRank()
    {
        ResultScreen board = failWithGold(5000);
        // After confirming, fire uploads 5000; the server counts only the higher scores kept for
        // the same game, so it answers rank 1, and resp[2] shows 5000 as the chart's first score.
        tap(board, board.w - 10, board.h - 10);
        key(board, -5);
        Phone.waitFor(() -> board.state == 4);
        assertTrue(board.showOnline);
        assertEquals("您的排名：", board.resp[board.msgCount * 3 + 1]);
        assertEquals("第 1", board.resp[board.msgCount * 3 + 2]);
        assertEquals("5000", board.resp[2]);
    }

    @Test
    public void aScoreGoesInAtTheFirstPlaceItBeats()
    {
        // Against 500 down to 100, 600 goes in at place 1, 350 at place 3 after 500 and 400, and
        // 50 beats none, giving 6, one past the end, and state 0 instead of 1.
        int[] expected = {1, 3, 6};
        int[] score = {600, 350, 50};
        for (int i = 0; i < 3; i++)
        {
            ResultScreen board = new ResultScreen(display(), Phone.screen);
            board.scores = new String[] {"500", "400", "300", "200", "100"};
            board.submitScore(1, score[i]);
            board.running = false;
            assertEquals(expected[i], board.ins);
            assertEquals(expected[i] < 6 ? 1 : 0, board.state);
        }
    }

    @Test
    public void aNameTakesLettersAndDigitsOnly()
    {
        ResultScreen board = new ResultScreen(display(), Phone.screen);
        board.textName = new TextField("", "Ace7", 8, 0);
        // "Ace7" is taken, while a hyphen or an empty name is refused.
        assertTrue(board.validateName());
        board.textName.setString("a-b");
        assertFalse(board.validateName());
        board.textName.setString("");
        assertFalse(board.validateName());
    }

    @Test
    public void theChartIsReadWithNoneOneAndFiveEntries() throws Exception
    {
        // Game 901 has no scores, so the second response line holds the no-players text.
        assertEquals("目前没有玩家", chart(901).resp[1]);
        post("/scoreuppost/recvGS.aspx", "gameId=902&userName=solo&userPass=1&userScore=70");
        ResultScreen one = chart(902);
        // One score gives msgCount 0 and five give 4, one less than the rows shown.
        assertEquals(0, one.msgCount);
        assertEquals("solo", one.resp[1]);
        for (int i = 1; i <= 5; i++) post("/scoreuppost/recvGS.aspx", "gameId=903&userName=p" + i + "&userPass=1&userScore=" + i * 10);
        ResultScreen five = chart(903);
        assertEquals(4, five.msgCount);
        // Rows come as rank, name, score triples from the highest score down, so the lowest, p1
        // with 10, is the fifth row at 12 to 14.
        assertEquals(Arrays.asList("5", "p1", "10"), Arrays.asList(five.resp).subList(12, 15));
    }
}
