import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A resource identifier packs three fields into one int. Bits 0–14 hold the header slot, bits
 * 16–30 the number n of the resource file "r<n>", and bit 31 marks a resource stored in its own
 * file, named by its slot number. For example, slot 5 in r1 is 5 | (1 << 16) = 0x10005, and slot
 * 39 stored separately is 39 | 0x80000000, which is read from the file "39".
 */
public final class ResourceLoader {
    
    private static ResourceLoader instance;
    
    // filename and pointer of currently open file
    private static int streamPosition = -2;
    private static DataInputStream dataStream;
    
    private static String currentResource;
    
    // next text index and stream of the open language file
    private static int textIndex = -2;
    private static DataInputStream textStream;
    
    // resource headers
    private static int[] resourceOffsets;
    private static int[] textOffsets;
    
    // raw data
    public static final int RAW_DATA_1 = 38;
    public static final int RAW_DATA_3 = 40;    
    
        
    private static Image[] images;
    private static byte[][] rawData;
    
    private static String[] labels;
    private static String[] languageCodes;

    private static int languageIndex = 0;


    private ResourceLoader() {
        // prevent instantiation
    }

   /**
    * Initializes the resource loader. This method has to be called
    * before any other methods can be used. It opens the primary
    * resource file, reads the file header and loads into memory
    * images and data resources that should always be present in
    * memory to increase performance.
    */
    public static final void initialize() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        try {
            // Settings are read first; any exception below ends initialization, leaving later
            // tables unfilled.
            loadSettings();

            currentResource = "r0";
            InputStream in = instance.getClass().getResourceAsStream(currentResource);
            dataStream = new DataInputStream(in);

            // The header is 41 ints: slots 0–37 are images, 38–39 raw data, and slot 40 onward
            // give the end offset of each resource file. A negative entry means the resource is
            // stored separately and its size is the negated value.
            resourceOffsets = new int[41];
            for (int i = 0; i < resourceOffsets.length; i++) {
                resourceOffsets[i] = dataStream.readInt();
            }

            // After the header the shared stream sits at byte 41 * 4 = 164, which is where
            // sequential reads resume.
            streamPosition = resourceOffsets.length * 4;

            int resID = 0;
            images = new Image[RAW_DATA_1];
            for (int i = 0; i < RAW_DATA_1; i++) {
                if (resourceOffsets[i] >= 0) {
                    // An offset of exactly 0 marks the first resource of the next numbered file,
                    // so the file number advances.
                    if (resourceOffsets[i] == 0) {
                        resID++;
                    }
                    images[i] = getImage(i | (resID << 16));
                }
            }

            rawData = new byte[2][];
            for (int i = RAW_DATA_1; i < RAW_DATA_3; i++) {
                if (resourceOffsets[i] >= 0) {
                    if (resourceOffsets[i] == 0) {
                        resID++;
                    }
                    rawData[i - RAW_DATA_1] = readBytes(i | (resID << 16));
                }
            }

            // Separate files are loaded only after all packed resources. Reading one closes the
            // shared stream, so doing this earlier would force the packed files to be reopened.
            for (int i = 0; i < RAW_DATA_1; i++) {
                if (resourceOffsets[i] < 0) {
                    images[i] = getImage(i | 0x80000000);
                }
            }

            for (int i = RAW_DATA_1; i < RAW_DATA_3; i++) {
                if (resourceOffsets[i] < 0) {
                    rawData[i - RAW_DATA_1] = readBytes(i | 0x80000000);
                }
            }
            
            // The text table holds 164 entries, indices 0–163, and is filled by loadLanguage.
            textIndex = -2;
            textOffsets = new int[164];
            loadLanguage(GameSettings.getIntParam(2));
        } catch (Exception e) {
            // Ignore errors
        }
    }

   /**
    * Reads a specified block of bytes from either the resource file
    * or, if the specified resource exists outside the resource file,
    * a separate file.
    *
    * @param index the byte array index.
    *
    * @return the byte array, or null, if the index was invalid
    * or no file was associated with the given index.
    */
    public static final byte[] readBytes(int index) {
       byte[] data = null;
       if (index != -1) {
            // Raw data slots return the preloaded copy if there is one.
            if ((index & 0x7fff) >= RAW_DATA_1) {
                data = rawData[(index & 0x7fff) - RAW_DATA_1];
            }
            if (data == null) {
                try {    
                    DataInputStream in;
                    int fileNum = (index & 0x7fffffff) >> 16;
                    // The open stream is reused only when it belongs to the same file, the target
                    // lies at or after the current position (skipBytes cannot go back), and the
                    // resource is packed. Otherwise the file is reopened and skipped to the
                    // offset.
                    if ((streamPosition != -2)
                            && (resourceOffsets[index & 0x7fff] >= streamPosition)
                            && currentResource.equals("r" + fileNum)
                            && ((index & 0x80000000) == 0)) {

                        dataStream.skipBytes(resourceOffsets[index & 0x7fff]
                                - streamPosition);
                        in = dataStream;
                    } else {
                        if (dataStream != null) {
                            dataStream.close();
                            dataStream = null;
                        }
                        currentResource = "r" + fileNum;
                        in = ResourceLoader.openStream(index);
                    }

                    data = new byte[ResourceLoader.getResourceSize(index)];
                    in.readFully(data);
                    
                    // After a packed read, the stream and its position are kept so the next higher
                    // slot can be reached by skipping forward. Separate files are closed instead.
                    if ((index & 0x80000000) == 0) {
                        streamPosition = resourceOffsets[index & 0x7fff] + data.length;
                        dataStream = in;
                    } else {
                        streamPosition = -2;
                        in.close();
                    }
                } catch (Exception e) {
                    // A failed read gives no data, and the next read reopens its file.
                    data = null;
                    streamPosition = -2;
                }
            }
        }

        return data;
    }

   /**
    * Opens a data stream to read from either the resource file
    * or, if the specified resource exists outside the resource file,
    * a separate file.
    *
    * @param index the byte array index.
    *
    * @return the data stream, or null, if the index was invalid
    * or no file was associated with the given index.
    */
    public static final DataInputStream openStream(int index) {
        DataInputStream in = null;
        if (index != -1) {
            try {
                if ((index & 0x7fff) >= RAW_DATA_1) {
                    int num = (index & 0x7fff) - RAW_DATA_1;
                    if (rawData[num] != null) {
                        in = new DataInputStream(
                                new ByteArrayInputStream(rawData[num]));
                    }
                }
                if (in == null) {
                    String resource;
                    // A separate resource is named by its decimal slot number, e.g. "39"; a packed
                    // one by its file, e.g. "r0", skipped to the slot's offset.
                    if ((index & 0x80000000) != 0) {
                        resource = "" + (index & 0x7fff);
                    } else {
                        resource = "r" + ((index & 0x7fffffff) >> 16);
                    }
                    InputStream inStream = instance.getClass().getResourceAsStream(resource);
                    in = new DataInputStream(inStream);
                    if ((index & 0x80000000) == 0) {
                        in.skipBytes(resourceOffsets[index & 0x7fff]);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // The shared position is reset even when reading from memory, so readBytes cannot reuse
        // the shared stream until it records a fresh position.
        streamPosition = -2;
        return in;
    }

   /**
    * Loads an image from either the resource file
    * or, if the specified resource exists outside the resource file,
    * a separate file.
    *
    * @param index the resource identifier.
    *
    * @return the image, or null, if the index was invalid
    * or the image format was not supported.
    */
    public static final Image getImage(int index) {
        Image img = null;
        if (index != -1) {
            img = images[index & 0x7fff];
            // When no bytes are found, createImage fails on null data and the exception leaves the
            // result null.
            if (img == null) {
                byte[] data = readBytes(index);
                try {
                    img = Image.createImage(data, 0, data.length);
                } catch (Exception e) {
                }
            }
        }
        return img;
    }

   /**
    * Returns the size of the given resource if it is stored in the
    * resource file or -1*size, if the resource is stored separately.
    *
    * @param index the resource identifier.
    *
    * @return the resource file size, or -1*file size.
    */
    public static final int getResourceSize(int index) {
        int size = 0;
        if (index != -1) {
            int i = index & 0x7fff;
            if ((index & 0x80000000) == 0) {
                // get next valid offset
                int st;
                // Finds the next slot with a non-negative offset; separately stored slots take no
                // room in the packed file.
                for (st = i + 1; resourceOffsets[st] < 0; st++) {
                    // continue
                }
                // A larger offset in a later slot means the same file, so the size is the
                // difference. For example, with offset 500 at slot 3, -1200 at slot 4 and 900 at
                // slot 5, slot 3 is 400 bytes. Otherwise the resource is the last one in its file
                // and ends at the file's end offset.
                if (st < RAW_DATA_3 && resourceOffsets[st] > resourceOffsets[i]) {
                    size = resourceOffsets[st] - resourceOffsets[i];
                } else {
                    int fileNum = (index & 0x7fffffff) >> 16;
                    size = resourceOffsets[RAW_DATA_3 + fileNum] - resourceOffsets[i];
                }
            } else {
                size = -resourceOffsets[i];
            }
        }        
        return size;
    }

   /**
    * Frees resources, such as, file handles and images that are not
    * used frequently by the game.
    */
    public static final void release() {
        try {
            if (dataStream != null) {
                // Resetting the markers makes the next read reopen its file instead of skipping on
                // a closed stream.
                streamPosition = -2;
                dataStream.close();
                dataStream = null;
            }            
            if (textStream != null) {
                textIndex = -2;
                textStream.close();
                textStream = null;
            }
        } catch (Exception e) {
            // Ignore errors
        }
    }

   /**
    * Returns the names of all languages for which language resources can
    * be found on the system.
    */
    public static final String[] getLabels() {
        if (labels == null) {
            Vector labelVec = new Vector();
            Vector langVec = new Vector();

            InputStream in;
            int i = 0;
            
            try {
                // Probes "l0", "l1", ... until one is missing. Each file begins with a language
                // string and a display label.
                while ((in = instance.getClass()
                        .getResourceAsStream("l" + i)) != null) {
                    
                    if (textStream != null) {
                        textStream.close();
                    }
                    textStream = new DataInputStream(in);
                    langVec.addElement(textStream.readUTF());
                    labelVec.addElement(textStream.readUTF());
                    textStream.close();
                    textStream = null;
                    i++;
                }
            } catch (IOException e) {
                // Ignore
            }                         

            labels = new String[labelVec.size()];
            for (i = 0; i < labels.length; i++) {
                labels[i] = (String) labelVec.elementAt(i);
            }
            languageCodes = new String[langVec.size()];
            for (i = 0; i < languageCodes.length; i++) {
                // Only the first two characters are kept as the code. A shorter string throws
                // StringIndexOutOfBoundsException, which is not caught here.
                languageCodes[i] = ((String) langVec.elementAt(i)).substring(0, 2);
            }
            // textStream was used for probing and is now closed, so getText must reopen the
            // language file.
            textIndex = -2;
        }

        return labels;
    }

   /**
    * Loads a new language into memory.
    */
    public static final void loadLanguage(int lang) {
        try {
            InputStream in = instance.getClass()
                .getResourceAsStream("l" + lang);
            
            // A missing language file leaves the current language and offsets unchanged.
            if (in == null) {
                return;
            }
            
            if (textStream != null) {
                textStream.close();
            }
            textStream = new DataInputStream(in);
            // Skips a 7-byte prefix and a header string before the table of 164 absolute text
            // offsets.
            textStream.skipBytes(7);
            // skip the header string
            textStream.readUTF();

            for (int i = 0; i < textOffsets.length; i++) {
                textOffsets[i] = textStream.readInt();
            }

            // The stream is left after the table rather than at a text, so the next getText
            // reopens the file.
            textIndex = -2;
            languageIndex = lang;
        } catch (Exception e) {
            // Ignore errors
        }
    }

    private static String replace(String text, String match, String replace) {
        int index = text.indexOf(match);
        if (index >= 0) {
            return text.substring(0, index) + replace +
                text.substring(index + match.length());
        } else {
            return text;
        }
    }

   /**
    * Reads a text resource.
    *
    * @param index the resource identifier.
    *
    * @return the text, or null, if there is no text resource
    * associated with the specified index.
    */
    public static final synchronized String getText(int index) {
        return getText(index, null);
    }

   /**
    * Reads a text resource.
    *
    * @param index the resource identifier.
    * @param params parameters to replace the label %U, or the labels
    * %0U, %1U, ... if more than one parameter is given.
    *
    * @return the text, or null, if there is no text resource
    * associated with the specified index.
    */
    public static final synchronized String getText(int index, String[] params) {
        String text = null;
        if (index != -1) {
            try {
                // Texts are stored in index order, so a request at or after the next expected
                // index is reached by skipping the offset difference. For example, after reading
                // text 10, text 14 skips offsets[14] - offsets[11] bytes. Earlier indices reopen
                // the file.
                if ((textIndex != -2) && (index >= textIndex)) {
                    textStream.skipBytes(
                            textOffsets[index] - textOffsets[textIndex]);
                } else {
                    if (textStream != null) {
                        textStream.close();
                        textStream = null;
                    }
                    InputStream in = instance.getClass().getResourceAsStream("l" + languageIndex);
                    textStream = new DataInputStream(in);
                    textStream.skipBytes(textOffsets[index]);
                }
                text = textStream.readUTF();
                                
                // Index 163 is the last entry, so there is no next text to continue from.
                if (index < 163) {
                    textIndex = index + 1;
                } else {
                    textIndex = -2;
                }

                if (params != null) {                    
                    // One parameter replaces "%U"; several replace "%0U", "%1U", ... Only the
                    // first occurrence of each label is replaced. An index outside the table is
                    // caught and returns null.
                    if (params.length == 1) {
                        text = replace(text, "%U", params[0]);
                    } else {
                        for (int i = 0; i < params.length; i++) {
                            text = replace(text, "%" + i + "U", params[i]);
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore errors
            }
        }
        return text;
    }

   /**
    * Returns the two-letter language codes for all languages
    * for which language resources can be found on the system.
    */
    public static final String[] getLanguageCodes() {
        if (languageCodes == null) {
            getLabels();
        }
        return languageCodes;
    }
    
    
    private static void loadSettings() {
        InputStream in = instance.getClass().getResourceAsStream("p");
        
        if (in != null) {
            DataInputStream settingsIn = new DataInputStream(in);

            try {
                byte key;
                // read settings until the end of the file
                while (true) {
                    // The file is a sequence of key bytes, each followed by its value, read until
                    // end of file. A key outside 1–9 consumes no value, so the byte after it is
                    // read as the next key.
                    key = settingsIn.readByte();
                    switch (key) {
                        case 1:
                            GameSettings.title = 
                                    settingsIn.readUTF();
                            GameSettings.putCachedObject(1, 
                                    GameSettings.title);
                            break;
                        case 2:
                            GameSettings.company = 
                                    settingsIn.readUTF();
                            GameSettings.putCachedObject(2, 
                                    GameSettings.company);
                            break;
                        case 3:
                            GameSettings.vibrationEnabled = settingsIn.readBoolean();
                            GameSettings.putCachedObject(3,
                                    new Boolean(GameSettings.vibrationEnabled));
                            break;
                        case 4:
                            GameSettings.vendor = 
                                    settingsIn.readUTF();
                            GameSettings.putCachedObject(4, 
                                    GameSettings.vendor);
                            break;
                        case 5:
                            GameSettings.website = 
                                    settingsIn.readUTF();
                            GameSettings.putCachedObject(5, 
                                    GameSettings.website);
                            break;
                        case 6:
                            GameSettings.fullScreen = settingsIn.readBoolean();
                            GameSettings.putCachedObject(6,
                                    new Boolean(GameSettings.fullScreen));
                            break;
                        case 7:
                            GameSettings.supportEmail = 
                                    settingsIn.readUTF();
                            GameSettings.putCachedObject(7, 
                                    GameSettings.supportEmail);
                            break;
                        case 8:
                            GameSettings.region = 
                                    settingsIn.readUTF();
                            GameSettings.putCachedObject(8, 
                                    GameSettings.region);
                            break;
                        case 9:
                            // Key 9 is kept only in the object cache, under the same number as the
                            // key.
                            GameSettings.putCachedObject(9, 
                                    settingsIn.readUTF());
                            break;
                    }
                }
            } catch (EOFException e) {
                // ignore
            } catch (IOException e) {
                // ignore
            }
            try {
                settingsIn.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
