/*
 * Checks that model files round-trip through the binary format. filter() builds 3x3 Waifu2xFilter
 * instances in which every weight and bias value is distinct. Those filters are written through
 * KernelParserBase.write or Waifu2xFilter.write, and the byte count is checked. They are then read
 * back and compared with equals. The tests also cover a stream that returns one byte per read, a
 * truncated file, and filters whose shape fields disagree with their arrays, which write must
 * refuse.
 */
package com.evririx.superresolutionwaifu2x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The binary model format that KernelParserBase and Waifu2xFilter write and read. */
@RunWith(RobolectricTestRunner.class)
public class ModelFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * weight holds one float[inputs][9] per output. Each value is (o*100 + i*10 + k) * -0.25; for
     * example o=1, i=0, k=2 gives -25.5. Bias o - 0.5 gives 0.5 for o=1. Because no two values are
     * equal, a swapped index on read shows up as an equals failure.
     */
    private static Waifu2xFilter filter(int inputs, int outputs) {
        Waifu2xFilter f = new Waifu2xFilter();
        f.nInputPlane = inputs;
        f.nOutputPlane = outputs;
        f.kW = 3;
        f.kH = 3;
        f.weight = new ArrayList<>();
        f.bias = new float[outputs];
        for (int o = 0; o < outputs; o++) {
            float[][] w = new float[inputs][9];
            for (int i = 0; i < inputs; i++) {
                for (int k = 0; k < 9; k++) {
                    w[i][k] = (o * 100 + i * 10 + k) * -0.25f;
                }
            }
            f.weight.add(w);
            f.bias[o] = o - 0.5f;
        }
        return f;
    }

    @Test
    public void writtenModelReadsBackEqual() throws Exception {
        KernelParserBase model = new KernelParserBase();
        model.mFilters = new ArrayList<>(List.of(filter(1, 2), filter(2, 3)));
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            model.write(out);
        }
        // count, then per filter: output count, per output (input count, per input (9, 9 floats)), bias count, biases
        assertEquals(4 + (4 + 2 * (4 + 40) + 4 + 8) + (4 + 3 * (4 + 2 * 40) + 4 + 12), file.length());

        // In the size check above, 40 is the 4-byte count 9 plus nine 4-byte floats. filter(1,2)
        // takes 4 + 88 + 4 + 8 = 104 bytes and filter(2,3) takes 4 + 252 + 4 + 12 = 272, so the
        // file is 4 + 104 + 272 = 380 bytes.
        KernelParserBase back = new KernelParserBase();
        try (FileInputStream in = new FileInputStream(file)) {
            back.read(in);
        }
        // read sets mNumberOfFilters to 8 for these two filters. The original is given the same
        // value so that equals compares like with like.
        model.mNumberOfFilters = 2 + 6;
        assertEquals(model, back);
        assertEquals(8, back.mNumberOfFilters);
    }

    @Test
    public void readTakesShortReadsWholeAndRefusesATruncatedFile() throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            filter(2, 3).write(out);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // a stream that hands out one byte per read
        Waifu2xFilter back = new Waifu2xFilter();
        // Each read returns at most one byte, so read must keep reading until every 4-byte value
        // is complete.
        back.read(new ByteArrayInputStream(bytes) {
            @Override
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals(filter(2, 3), back);

        // Dropping the last 2 bytes cuts into the final bias float; read must raise EOFException
        // rather than return a partial filter.
        InputStream truncated = new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 2));
        assertThrows(EOFException.class, () -> new Waifu2xFilter().read(truncated));
    }

    @Test
    public void writeRefusesWrongKernelSizeAndPlaneCounts() throws Exception {
        // One stream is shared by the four writes; each write only has to throw.
        FileOutputStream out = new FileOutputStream(folder.newFile());
        // Each filter breaks one rule. The first has kW 5 against kH 3. The second declares 3
        // outputs but has 2 weight entries. The third declares 1 input but its rows hold 2. The
        // fourth has 1 bias for 2 outputs.
        Waifu2xFilter notSquare = filter(1, 1);
        notSquare.kW = 5;
        Waifu2xFilter outputs = filter(2, 2);
        outputs.nOutputPlane = 3;
        Waifu2xFilter inputs = filter(2, 2);
        inputs.nInputPlane = 1;
        Waifu2xFilter bias = filter(2, 2);
        bias.bias = new float[1];
        for (Waifu2xFilter f : List.of(notSquare, outputs, inputs, bias)) {
            // Any exception type is accepted.
            assertThrows(Exception.class, () -> f.write(out));
        }
        out.close();
    }
}
