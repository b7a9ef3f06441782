package com.alvetra.android.util;

import com.alvetra.android.caponate.SectionManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Util {

    /** Next writeUTF string of the stream; null when it is empty or the stream has ended. */
    public static String getString(DataInputStream dis){
        try {
            String s = dis.readUTF();
            return s.length() > 0 ? s : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** First line of the stream, read as UTF-8. */
    public static String loadLine(InputStream is) throws IOException {
        return new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).readLine();
    }

    /** Lines of an asset of the app; null when it is missing. */
    public static String[] loadLines(String asset){
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    SectionManager.instance.activity.getAssets().open(asset), StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine())
                lines.add(line);
            reader.close();
        } catch (IOException e) {
            return null;
        }
        return lines.toArray(new String[0]);
    }
}
