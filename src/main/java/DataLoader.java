/*
 * Downloads a document by id over HTTP on a background thread and parses its binary body into
 * static tables that the rest of the game reads. start launches run, which tries a request through
 * a gateway proxy first and makes a direct request if that fails. run then reads the whole body
 * and decodes it with DataInputStream in a fixed field order. Progress is reported only through
 * Game.downloadState: 1 after a parse, 99 for a one-byte body, and 2 on any exception. A non-200
 * response returns without changing downloadState, so callers polling it see whatever value it
 * held before.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class DataLoader implements Runnable {
   private Thread worker;
   /**
    * Read once at the start of run, so it must be set before start is called.
    */
   public static String docId = "";
   /**
    * Holds the raw response body. It is cleared to null when run begins and replaced once the body
    * has been fully read.
    */
   public static byte[] data = null;
   /**
    * Holds the UTF string at the head of the body; the literal C selects the short layout.
    */
   static String format = "";
   static int gold = 0;
   static short[][] rulesA = null;
   static short[][] rulesB = null;
   static short[][] rulesC = null;
   static short[][] rulesD = null;
   static short[][] rulesE = null;
   static short[][] rulesF = null;
   static short[][] rulesG = null;
   static short[][] rulesH = null;
   static short[] indexList = null;
   static short mapWidth = 0;
   static short[][] pathsA = null;
   static short limitA = 0;
   static short[][] pathsB = null;
   static short limitB = 0;
   static short[][] pathsC = null;

   // Reads exactly length bytes, growing the buffer only as data arrives.
   private static byte[] readBody(DataInputStream in, int length) throws IOException {
      // A negative length, which HttpConnection.getLength reports when the server sends no length,
      // is treated like a truncated stream and ends in downloadState 2.
      if (length < 0) {
         throw new EOFException();
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
      byte[] chunk = new byte[4096];
      int remaining = length;
      // read may return fewer bytes than requested, so the loop repeats until the count is met;
      // for 10000 bytes the reads take at most 4096, 4096 and 1808. A -1 from read before then
      // means the stream ended early.
      while(remaining > 0) {
         int count = in.read(chunk, 0, Math.min(remaining, chunk.length));
         if (count < 0) {
            throw new EOFException();
         }

         out.write(chunk, 0, count);
         remaining -= count;
      }

      return out.toByteArray();
   }

   /**
    * Creates a thread only when none is held. run clears worker in its finally block, so a start
    * after a finished download gets a fresh thread.
    */
   public final void start() {
      if (this.worker == null) {
         this.worker = new Thread(this);
      }

      if (this.worker != null) {
         this.worker.start();
      }

   }

   public final void run() {
      // Copied once, so both connection attempts use the same id.
      String id = docId;
      // -Ddataloader.host=127.0.0.1:8080 points both fixed hosts at a stand-in server
      String host = System.getProperty("dataloader.host");
      data = null;

      HttpConnection connection = null;
      try {
         int responseCode;
         try {
            // first try through the WAP gateway proxy
            (connection = (HttpConnection)Connector.open("http://" + (host == null ? "10.0.0.172" : host) + "/portal/uploaddoc.jsp?id=" + id, 3)).setRequestProperty("X-Online-Host", host == null ? "203.0.113.165" : host);
            responseCode = connection.getResponseCode();
         } catch (Exception e) {
            if (connection != null) {
               try {
                  connection.close();
               } catch (IOException ignored) {
               }
            }

            responseCode = (connection = (HttpConnection)Connector.open("http://" + (host == null ? "203.0.113.165" : host) + "/portal/uploaddoc.jsp?id=" + id, 3)).getResponseCode();
         }

         // Only a 200 response proceeds. Any other code leaves data null and downloadState
         // unchanged, while finally still closes the connection and clears worker.
         if (responseCode != 200) {
            return;
         }

         DataInputStream stream = connection.openDataInputStream();
         int length;
         try {
            // The declared content length drives readBody, so the body is read to exactly that
            // size.
            data = readBody(stream, length = (int)connection.getLength());
         } finally {
            stream.close();
         }
         // A body of exactly one byte is not parsed and yields state 99; a body of any other
         // length is decoded below.
         if (length != 1) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            // In the C layout only gold and mapWidth are read, so the rule, index and path tables
            // keep whatever an earlier download left in them.
            if ((format = input.readUTF()).equals("C")) {
               gold = input.readInt();
               mapWidth = input.readShort();
               input.readShort();
            } else {
               gold = input.readInt();
               input.readShort();
               input.readShort();

               // Eight rule lists follow. Each is a count and then that many pairs of (key,
               // value), and GameData.indexOfKey turns each key into a row index before it is
               // stored. A negative count throws and ends in state 2.
               short countA;
               rulesA = new short[countA = input.readShort()][2];
               for(int n = 0; n < countA; ++n) {
                  rulesA[n][0] = GameData.getInstance().indexOfKey(input.readShort());
                  rulesA[n][1] = input.readShort();
               }

               short countB;
               rulesB = new short[countB = input.readShort()][2];
               for(int n = 0; n < countB; ++n) {
                  rulesB[n][0] = GameData.getInstance().indexOfKey(input.readShort());
                  rulesB[n][1] = input.readShort();
               }

               short countC;
               rulesC = new short[countC = input.readShort()][2];
               for(int n = 0; n < countC; ++n) {
                  rulesC[n][0] = GameData.getInstance().indexOfKey(input.readShort());
                  rulesC[n][1] = input.readShort();
               }

               short countD;
               rulesD = new short[countD = input.readShort()][2];
               for(int n = 0; n < countD; ++n) {
                  rulesD[n][0] = GameData.getInstance().indexOfKey(input.readShort());
                  rulesD[n][1] = input.readShort();
               }

               short countE;
               rulesE = new short[countE = input.readShort()][2];
               for(int n = 0; n < countE; ++n) {
                  rulesE[n][0] = GameData.getInstance().indexOfKey(input.readShort());
                  rulesE[n][1] = input.readShort();
               }

               short countF;
               rulesF = new short[countF = input.readShort()][2];
               for(int n = 0; n < countF; ++n) {
                  rulesF[n][0] = GameData.getInstance().indexOfKey(input.readShort());
                  rulesF[n][1] = input.readShort();
               }

               short countG;
               rulesG = new short[countG = input.readShort()][2];
               for(int n = 0; n < countG; ++n) {
                  rulesG[n][0] = GameData.getInstance().indexOfKey(input.readShort());
                  rulesG[n][1] = input.readShort();
               }

               short countH;
               rulesH = new short[countH = input.readShort()][2];
               for(int n = 0; n < countH; ++n) {
                  rulesH[n][0] = GameData.getInstance().indexOfKey(input.readShort());
                  rulesH[n][1] = input.readShort();
               }

               // A plain list of shorts, stored without any mapping.
               short indexCount;
               indexList = new short[indexCount = input.readShort()];
               for(int n = 0; n < indexCount; ++n) {
                  indexList[n] = input.readShort();
               }

               short layout;
               // The layout code selects the path format that follows. Codes other than 1 and 3
               // read nothing more and leave the path tables and limits from earlier downloads.
               if ((layout = input.readShort()) == 1) {
                  mapWidth = input.readShort();
                  input.readShort();
                  short pathCountA;
                  // The first value of every entry is mapped through GameData.lookupKeysAlt, and
                  // the second is stored as read.
                  pathsA = new short[pathCountA = input.readShort()][2];
                  for(int n = 0; n < pathCountA; ++n) {
                     short[] entry = pathsA[n];
                     GameData.getInstance();
                     entry[0] = GameData.indexOfRow(GameData.lookupKeysAlt, input.readShort());
                     pathsA[n][1] = input.readShort();
                  }
               } else if (layout == 3) {
                  mapWidth = input.readShort();
                  input.readShort();
                  // limitA and limitB are each followed by a short that is read and discarded,
                  // just like the short after mapWidth.
                  limitA = input.readShort();
                  input.readShort();
                  limitB = input.readShort();
                  input.readShort();

                  // only the first entry of each list is mapped through the id table
                  short pathCountA;
                  pathsA = new short[pathCountA = input.readShort()][2];
                  for(int n = 0; n < pathCountA; ++n) {
                     if (n == 0) {
                        short[] entry = pathsA[n];
                        GameData.getInstance();
                        entry[0] = GameData.indexOfRow(GameData.lookupKeysAlt, input.readShort());
                     } else {
                        pathsA[n][0] = input.readShort();
                     }

                     pathsA[n][1] = input.readShort();
                  }

                  short pathCountB;
                  pathsB = new short[pathCountB = input.readShort()][2];
                  for(int n = 0; n < pathCountB; ++n) {
                     if (n == 0) {
                        short[] entry = pathsB[n];
                        GameData.getInstance();
                        entry[0] = GameData.indexOfRow(GameData.lookupKeysAlt, input.readShort());
                     } else {
                        pathsB[n][0] = input.readShort();
                     }

                     pathsB[n][1] = input.readShort();
                  }

                  short pathCountC;
                  pathsC = new short[pathCountC = input.readShort()][2];
                  for(int n = 0; n < pathCountC; ++n) {
                     if (n == 0) {
                        short[] entry = pathsC[n];
                        GameData.getInstance();
                        entry[0] = GameData.indexOfRow(GameData.lookupKeysAlt, input.readShort());
                     } else {
                        pathsC[n][0] = input.readShort();
                     }

                     pathsC[n][1] = input.readShort();
                  }
               }
            }

            connection.close();
            // Set only after every table for this layout has been assigned.
            Game.downloadState = 1;
            return;
         }

         Game.downloadState = 99;
      } catch (Exception e) {
         Game.downloadState = 2;
      } finally {
         if (connection != null) {
            try {
               connection.close();
            } catch (IOException ignored) {
            }
         }

         this.worker = null;
      }
   }
}
