package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play services vision's on-device OCR: detect() hands the frame's bitmap to the
 * machine's tesseract and returns its paragraphs as blocks of lines of words.
 */
public class TextRecognizer {

    private TextRecognizer() {
    }

    /**
     * False where tesseract can't be run.
     */
    public boolean isOperational() {
        try {
            return new ProcessBuilder("tesseract", "--version").redirectErrorStream(true).start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /**
     * A failure to write the frame or run tesseract gives an empty array, and blocks are keyed 0,
     * 1, 2 in reading order.
     */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<TextBlock>();
        // Words keyed by block-paragraph and then by line, in tesseract's reading order.
        Map<String, Map<String, List<TextBlock>>> paragraphs = new LinkedHashMap<>();
        try {
            File image = File.createTempFile("frame", ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "tsv").start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            // Columns: level page block par line word left top width height conf text.
            for (String row; (row = reader.readLine()) != null; ) {
                String[] cells = row.split("\t");
                if (cells.length < 12 || !cells[0].equals("5") || cells[11].trim().isEmpty()) {
                    continue;
                }
                paragraphs.computeIfAbsent(cells[2] + "." + cells[3], k -> new LinkedHashMap<>())
                        .computeIfAbsent(cells[4], k -> new ArrayList<>())
                        .add(new TextBlock(cells[11].trim(), new ArrayList<TextBlock>()));
            }
            process.waitFor();
            image.delete();
        } catch (IOException | InterruptedException e) {
            return blocks;
        }
        for (Map<String, List<TextBlock>> lines : paragraphs.values()) {
            List<TextBlock> lineBlocks = new ArrayList<>();
            StringBuilder paragraph = new StringBuilder();
            for (List<TextBlock> words : lines.values()) {
                StringBuilder line = new StringBuilder();
                for (TextBlock word : words) {
                    line.append(line.length() > 0 ? " " : "").append(word.getValue());
                }
                lineBlocks.add(new TextBlock(line.toString(), words));
                paragraph.append(paragraph.length() > 0 ? "\n" : "").append(line);
            }
            blocks.append(blocks.size(), new TextBlock(paragraph.toString(), lineBlocks));
        }
        return blocks;
    }

    public static class Builder {
        /**
         * The context is ignored in this stub, unlike the Play services builder, which keeps it.
         */
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }
}
