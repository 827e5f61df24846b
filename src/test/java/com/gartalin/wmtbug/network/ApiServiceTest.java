/*
 * Runs ApiService.doApiRequest under Robolectric against local HTTP servers and checks what
 * reaches the ApiCallBack. Each test gets a TrelloServer from TestSupport in setUp and stops it in
 * tearDown, so the first read in a test sees a board with no lists. The helper call packs string
 * pairs into a Bundle, sends one request with a fresh Result, and waits up to 5000 ms for its done
 * flag. As the assertions show, request code 100 reads a board, 101 adds a list and 102 posts a
 * card with a file attached.
 */
package com.gartalin.wmtbug.network;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.gartalin.wmtbug.ExampleApp;
import com.gartalin.wmtbug.TestSupport;
import com.gartalin.wmtbug.model.TrelloList;
import com.gartalin.wmtbug.model.boardList.BoardInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import trello.TrelloServer;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    private TrelloServer trello;

    private static class Result implements ApiService.ApiCallBack {
        /**
         * Volatile, so a write made on another thread is seen by the polling loop in call.
         */
        volatile boolean done;
        Object object;
        String error;

        @Override
        public <T> void onSuccess(Class<T> clazz, T object, Bundle bundle, int requestCode) {
            this.object = object;
            done = true;
        }

        @Override
        public void onError(String message) {
            error = message;
            done = true;
        }
    }

    @Before
    public void setUp() throws IOException {
        trello = TestSupport.startTrello();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        trello.stop();
        TestSupport.resetButton();
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException when
     * the last value is read.
     */
    private static Result call(int requestCode, Class<?> input, String... keysAndValues) throws InterruptedException {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2)
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        Result result = new Result();
        new ApiService(RuntimeEnvironment.getApplication()).doApiRequest(requestCode, bundle, result, input);
        // Returns even if no callback came in time, which the 404 case relies on, so callers must
        // check done or the field they read.
        TestSupport.waitFor(() -> result.done, 5000);
        return result;
    }

    @Test
    public void requestsReadBoardAndCreateListAndCard() throws Exception {
        assertEquals(0, ((BoardInfo) call(100, BoardInfo.class, "boardId", ExampleApp.BOARD_ID).object).lists.size());
        TrelloList created = (TrelloList) call(101, TrelloList.class, "idBoard", ExampleApp.BOARD_ID, "name", "Bugs").object;
        BoardInfo board = (BoardInfo) call(100, BoardInfo.class, "boardId", ExampleApp.BOARD_ID).object;
        assertEquals(ExampleApp.BOARD_ID, board.id);
        assertEquals(created.id, board.lists.get(0).id);
        assertEquals("Bugs", board.lists.get(0).name);

        // Seven bytes go into a temp file so the test can check that the attachment arrives whole,
        // as length 7 at the server.
        File image = File.createTempFile("shot", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3, 13, 10, 45, 45});
        assertNull(call(102, Object.class, "name", "shot", "idList", created.id, "desc", "It broke", "fileSource", image.getPath()).error);
        // Reads what the server stored rather than the callback result, since the card request is
        // only checked for having no error.
        TrelloServer.Card card = trello.lists(ExampleApp.BOARD_ID).get(0).cards().get(0);
        assertEquals("shot", card.name());
        assertEquals("It broke", card.desc());
        assertEquals(image.getName(), card.fileName());
        assertEquals(7, card.file().length);
    }

    @Test
    public void responseCodesMapToErrors() throws Exception {
        // Answers with the code that the board id names, and a body that is no JSON.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The status comes from the last path segment, so board id 500 yields HTTP 500; the
            // declared length of 1 matches the single '[' written, a body that cannot parse as
            // JSON.
            exchange.sendResponseHeaders(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), 1);
            exchange.getResponseBody().write('[');
            exchange.close();
        });
        server.start();
        TestSupport.useServer(server.getAddress().getPort());
        assertEquals("Server Error!", call(100, BoardInfo.class, "boardId", "500").error);
        assertEquals("Something went worng", call(100, BoardInfo.class, "boardId", "400").error);
        // A 200 whose body fails to parse gives the same message as a 400.
        assertEquals("Something went worng", call(100, BoardInfo.class, "boardId", "200").error);
        // A 404 brings no callback at all within the 5000 ms wait.
        assertFalse(call(100, BoardInfo.class, "boardId", "404").done);
        server.stop(0);
    }
}
