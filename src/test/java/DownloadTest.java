import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;

/**
 * A code typed on the ID entry screen fetches its document from the stand-in server
 * (dataloader.host points DataLoader at it) and the download screens set up the game from it; an
 * unknown code shows the download-failed screen.
 */
public class DownloadTest {
    public static class Body extends Job {
        /** From the download question (31) to the ID entry (32), the code "0000000000", confirm. */
        static void typeCodeOfZeros() {
            Game.setState((byte) 31); // what the title's new-game entry sets
            waitForState(31, 2000);
            press(-5);
            waitForState(32, 2000);
            for (int i = 0; i < 10; i++) {
                press(-5); // the cursor starts on "0"
            }
            press(-3); // left from the first cell wraps to the confirm cell
            press(-5);
        }

        public void run() {
            typeCodeOfZeros();
            waitForState(34, 5000);
            assertTrue(Game.dataLoaded);
            press(-5);
            waitForState(9, 2000);
            GameData data = GameData.getInstance();
            assertEquals(7, GameData.gold); // the document's gold
            assertEquals(4311, data.itemKeys4[data.group40Slots[0][0]][0]); // the key, as a table row
            assertEquals(3, data.group40Slots[0][1]);
            assertEquals(-1, data.group40Slots[1][0]);
        }
    }

    public static class UnknownCode extends Job {
        public void run() {
            Body.typeCodeOfZeros();
            waitForState(35, 5000);
            assertFalse(Game.dataLoaded);
        }
    }

    /** A document as DataLoader reads it: gold 7, one item rule (its key, count 3), no paths. */
    private static byte[] document(short itemKey) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("A");
        out.writeInt(7);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(itemKey);
        out.writeShort(3);
        for (int list = 1; list < 8; list++) {
            out.writeShort(0);
        }
        out.writeShort(0); // index list
        out.writeShort(0); // layout
        return bytes.toByteArray();
    }

    @Test
    public void codeFetchesItsDocumentOrFails() throws Exception {
        File folder = Files.createTempDirectory("docs").toFile();
        HttpServer server = GameServer.start(folder, 0);
        System.setProperty("dataloader.host", "127.0.0.1:" + server.getAddress().getPort());
        try {
            Emulator.run("StartTest$Body"); // to the title
            Emulator.run("DownloadTest$UnknownCode");
            try (FileOutputStream file = new FileOutputStream(new File(folder, "0000000000"))) {
                file.write(document((short) 4311));
            }
            Emulator.run("DownloadTest$Body");
        } finally {
            server.stop(0);
        }
    }
}
