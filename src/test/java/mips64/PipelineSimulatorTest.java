/*
 * Builds MIPS64 instruction words with helpers that pack fields at the bit positions
 * Memory.getInstAtAddr decodes, writes them as a hex image in a temporary folder, and runs
 * PipelineSimulator on it quietly until HALT reaches MEM/WB. Results are read back through the
 * ID/EX stage's register files and through Memory, or, in the trace test, from what main prints.
 * Each assertion holds a value worked out by hand from its program, so a changed opcode meaning,
 * stall or squash rule shows up as a wrong register, memory word or cycle count.
 */
package mips64;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test writes a small program image and runs it through
 * PipelineSimulator as main does.
*/
public class PipelineSimulatorTest
{
    /**
     * TemporaryFolder gives each test a fresh directory that JUnit deletes afterwards, so the
     * files written by image never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opcode 63 is decoded as J-type; with offset 0 the word is fc000000, the same text the error
     * test writes by hand.
     */
    static final int HALT = j(63, 0);
    /**
     * Opcode 62 falls into Memory's default case, so it decodes as an R-type with every register
     * and the shamt zero.
     */
    static final int NOP = r(62, 0, 0, 0, 0);

    /**
     * Fields are shifted without masking, so callers must keep registers and shamt below 32 and op
     * below 64, or they spill into the neighbouring field.
     */
    static int r(int op, int rs, int rt, int rd, int shamt)
    {
        return op << 26 | rs << 21 | rt << 16 | rd << 11 | shamt << 6;
    }

    static int i(int op, int rs, int rt, int immed)
    {
        // Masking lets negative immediates be passed directly: -3 becomes 0xfffd and leaves rt and
        // rs untouched.
        return op << 26 | rs << 21 | rt << 16 | (immed & 0xffff);
    }

    static int j(int op, int offset)
    {
        // The same masking for the 26-bit offset.
        return op << 26 | (offset & 0x3ffffff);
    }

    /** Write an image: the program from address 0, the data from 0x100. */
    String image(int[] program, int... data) throws IOException
    {
        List<String> lines = new ArrayList<>();
        // toHexString writes unsigned hex without leading zeros, which Memory reads back with
        // parseUnsignedInt, so -1 becomes ffffffff. Padding to 64 lines, only when there is data,
        // puts the first data word at word 64, byte 0x100; a program longer than 64 words would
        // push the data higher.
        for (int word : program) lines.add(Integer.toHexString(word));
        while (data.length > 0 && lines.size() < 64) lines.add("0");
        for (int word : data) lines.add(Integer.toHexString(word));
        File file = folder.newFile();
        Files.write(file.toPath(), lines);
        return file.getPath();
    }

    /**
     * Quiet mode keeps the trace off stdout; run returns once HALT reaches MEM/WB, so registers
     * and memory hold their final state.
     */
    PipelineSimulator run(int[] program, int... data) throws IOException
    {
        PipelineSimulator sim = new PipelineSimulator(image(program, data), true);
        sim.run();
        return sim;
    }

    /**
     * Integer and float registers are separate files kept by the ID/EX stage.
     */
    static int reg(PipelineSimulator sim, int n)
    {
        return sim.getIdExStage().getIntRegister(n);
    }

    static float freg(PipelineSimulator sim, int n)
    {
        return sim.getIdExStage().getFloatRegister(n);
    }

    /**
     * For these non-NaN values the bits match what Memory stores and decodes with intBitsToFloat.
     */
    static int bits(float f)
    {
        return Float.floatToIntBits(f);
    }

    @Test
    public void integerAluRegisterAndImmediateForms() throws IOException
    {
        PipelineSimulator sim = run(new int[] {
            i(5, 0, 1, 7), i(5, 0, 2, -3),
            r(4, 1, 2, 3, 0), r(6, 1, 2, 4, 0), r(7, 1, 2, 5, 0), r(8, 5, 1, 6, 0),
            r(9, 1, 2, 7, 0), r(11, 1, 2, 8, 0), r(13, 1, 2, 9, 0),
            r(15, 1, 0, 10, 3), r(16, 2, 0, 11, 28), r(17, 2, 0, 12, 1),
            i(10, 2, 13, 0xff00), i(12, 0, 14, 0x8000), i(14, 2, 15, 0xffff),
            i(5, 0, 16, 9), r(8, 1, 0, 16, 0), HALT });
        // Traced: R1 = 7 and R2 = -3, the immediate 0xfffd sign-extended; 7 + -3 = 4, 7 - -3 = 10,
        // 7 * -3 = -21, -21 / 7 = -3; -3 >>> 28 = 15, while shamt 1 on opcode 17 keeps the sign,
        // giving -2. Opcodes 10, 12 and 14 zero-extend: -3 ^ 0xffff = 0xffff0002 = -65534. R16
        // expects 0 after dividing 7 by R0.
        int[] expected = {7, -3, 4, 10, -21, -3, 5, -1, -6, 56, 15, -2, 0xff00, 0x8000, -65534, 0};
        for (int n = 1; n <= 16; n++)
            assertEquals("R" + n, expected[n - 1], reg(sim, n));
    }

    @Test
    public void loadUseAndStoredWordLoadedBack() throws IOException
    {
        // R2 loads 10 from 0x100 and is used by the very next add, so the load-use interlock must
        // hold it: R3 = 10 + 10 = 20, stored at R1 + 8 = 0x108 and loaded back into R4.
        PipelineSimulator sim = run(new int[] {
            i(5, 0, 1, 0x100), i(0, 1, 2, 0), r(4, 2, 2, 3, 0),
            i(1, 1, 3, 8), i(0, 1, 4, 8), HALT }, 10);
        assertEquals(20, reg(sim, 3));
        assertEquals(20, reg(sim, 4));
        assertEquals(20, sim.getMemory().getIntDataAtAddr(0x108));
    }

    @Test
    public void conditionalBranchesTakenAndNotTaken() throws IOException
    {
        // Each branch skips the ADDI of its own counter register when taken.
        PipelineSimulator sim = run(new int[] {
            i(5, 0, 1, 5), i(5, 0, 2, 5), i(0, 0, 3, 0x100),
            i(32, 1, 2, 4), i(5, 0, 10, 1),   // beq 5,5 taken (R2 computed just before)
            i(32, 1, 3, 4), i(5, 0, 11, 1),   // beq 5,-1 not taken
            i(33, 1, 3, 4), i(5, 0, 12, 1),   // bne taken
            i(33, 1, 2, 4), i(5, 0, 13, 1),   // bne not taken
            i(0, 0, 3, 0x100),
            i(34, 3, 0, 4), i(5, 0, 14, 1),   // bltz -1 taken (R3 loaded just before)
            i(34, 0, 0, 4), i(5, 0, 15, 1),   // bltz 0 not taken
            i(35, 0, 0, 4), i(5, 0, 16, 1),   // blez 0 taken
            i(35, 1, 0, 4), i(5, 0, 17, 1),   // blez 5 not taken
            i(36, 1, 0, 4), i(5, 0, 18, 1),   // bgtz 5 taken
            i(36, 0, 0, 4), i(5, 0, 19, 1),   // bgtz 0 not taken
            i(37, 0, 0, 4), i(5, 0, 20, 1),   // bgez 0 taken
            i(37, 3, 0, 4), i(5, 0, 21, 1),   // bgez -1 not taken
            HALT }, -1);
        // Even-numbered counters R10, R12 and so on follow branches meant to be taken, so they
        // stay 0; odd ones follow branches not taken and reach 1. The data word -1 at 0x100 gives
        // R3 its negative value.
        int[] expected = {0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
        for (int n = 10; n <= 21; n++)
            assertEquals("R" + n, expected[n - 10], reg(sim, n));
    }

    @Test
    public void jumpsAndLinks() throws IOException
    {
        // Per the inline comments, each target is the jump's address plus 4 plus the offset: jal
        // at 12 gives 12 + 4 + 8 = 24 and links 16. The word right behind each jump is squashed,
        // which keeps R10, R12 and R13 at 0; jalr links 44 over the 16 from jal and reaches HALT
        // at 48 through R2.
        PipelineSimulator sim = run(new int[] {
            j(40, 8), i(5, 0, 10, 1),         // 0: j 12
            i(5, 0, 10, 2),                   // 8: never run
            j(42, 8),                         // 12: jal 24, R31 = 16
            i(5, 0, 11, 1),                   // 16: after jr
            j(40, 12),                        // 20: j 36
            i(41, 31, 0, 0), i(5, 0, 12, 1),  // 24: jr R31
            i(5, 0, 12, 2),                   // 32: never run
            i(5, 0, 2, 48),                   // 36
            i(43, 2, 0, 0), i(5, 0, 13, 1),   // 40: jalr R2, R31 = 44
            HALT });
        assertEquals(1, reg(sim, 11));
        assertEquals(0, reg(sim, 10));
        assertEquals(0, reg(sim, 12));
        assertEquals(0, reg(sim, 13));
        assertEquals(44, reg(sim, 31));
    }

    @Test
    public void haltDrainsThePipelineAndNopDoesNothing() throws IOException
    {
        // The ADDI behind HALT is fetched but must never write R3, and the whole run takes 7
        // cycles.
        PipelineSimulator sim = run(new int[] {
            i(5, 0, 1, 1), NOP, i(5, 0, 2, 2), HALT, i(5, 0, 3, 3) });
        assertEquals(1, reg(sim, 1));
        assertEquals(2, reg(sim, 2));
        assertEquals(0, reg(sim, 3));
        assertEquals(7, sim.cycles);
    }

    String mainOutput(String... args)
    {
        // System.out is swapped for a buffer and restored in the finally block, so a throw inside
        // main cannot leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try
        {
            PipelineSimulator.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void traceOnlyWithoutQuiet() throws IOException
    {
        String file = image(new int[] { i(5, 0, 1, 7), r(4, 1, 1, 2, 0), HALT });
        String trace = mainOutput(file);
        // In cycle 3, MEM/WB still shows no instruction address ("-"), marked squashed. The add
        // reads R1 from the instruction just ahead, hence the forwarding message. "-q" must leave
        // only the results, and no argument gives the usage text.
        assertTrue(trace, trace.contains(
            "cycle 3: IF/ID 8 | ID/EX 4 | EX/MEM 0 | MEM/WB - squashed\n"));
        assertTrue(trace, trace.contains("Forwarding1 R1to oper 4"));
        assertTrue(trace, trace.endsWith("Halted after 6 cycles\nR1 = 7\nR2 = 14\n"));
        assertEquals("Halted after 6 cycles\nR1 = 7\nR2 = 14\n", mainOutput(file, "-q"));
        assertTrue(mainOutput().startsWith("Usage: "));
    }

    @Test
    public void forwardingFromOneAndTwoAhead() throws IOException
    {
        // R1 comes from two ahead and R2 from one ahead; the newer R1 wins over the older.
        PipelineSimulator sim = run(new int[] {
            i(5, 0, 1, 1), i(5, 0, 1, 3), i(5, 0, 2, 4), r(6, 2, 1, 3, 0),
            r(4, 1, 3, 4, 0), HALT });
        assertEquals(1, reg(sim, 3));
        assertEquals(4, reg(sim, 4));
    }

    @Test
    public void loadUseAndBranchInterlocksStall() throws IOException
    {
        int[] independent = { i(0, 0, 1, 0x100), r(4, 2, 2, 3, 0), HALT };
        int[] loadUse = { i(0, 0, 1, 0x100), r(4, 1, 1, 3, 0), HALT };
        int[] aluBranch = { i(5, 0, 1, 1), i(32, 1, 0, 0), HALT };
        int[] loadBranch = { i(0, 0, 1, 0x100), i(32, 1, 0, 0), HALT };
        // Each count is compared with a program of the same length that has no dependency: a load
        // feeding the next ALU op costs 1 cycle (R3 = 9 + 9 = 18), an ALU result feeding the next
        // branch costs 1, and a load feeding the next branch costs 2.
        int base = run(independent, 9).cycles;
        PipelineSimulator sim = run(loadUse, 9);
        assertEquals(18, reg(sim, 3));
        assertEquals(base + 1, sim.cycles);
        assertEquals(base + 1, run(aluBranch, 9).cycles);
        assertEquals(base + 2, run(loadBranch, 9).cycles);
    }

    @Test
    public void instructionBehindTakenBranchIsSquashed() throws IOException
    {
        // beq R0, R0 is always taken, so the HALT behind it must be squashed; otherwise the run
        // would end before the ADDI at address 8 writes R1 = 1.
        PipelineSimulator sim = run(new int[] {
            i(32, 0, 0, 4), HALT, i(5, 0, 1, 1), HALT });
        assertEquals(1, reg(sim, 1));
    }

    @Test
    public void writesToR0AreIgnored() throws IOException
    {
        // Writes into R0 by ADDI, ADD and a load must all be dropped: R2 and R3 stay 0, so bne R0,
        // R2 is not taken and R4 becomes 1.
        PipelineSimulator sim = run(new int[] {
            i(5, 0, 0, 5), r(4, 0, 0, 2, 0), i(0, 0, 0, 0x100), r(4, 0, 0, 3, 0),
            i(33, 0, 2, 4), i(5, 0, 4, 1), HALT }, 9);
        assertEquals(0, reg(sim, 0));
        assertEquals(0, reg(sim, 2));
        assertEquals(0, reg(sim, 3));
        assertEquals(1, reg(sim, 4));
    }

    @Test
    public void imageAndAddressErrors() throws IOException
    {
        File bad = folder.newFile();
        // "nothex" fails parsing, the large image has one word more than memory holds, and the
        // missing file cannot be read; each must raise MIPSIOException from the constructor.
        Files.write(bad.toPath(), List.of("fc000000", "", "nothex"));
        File large = folder.newFile();
        Files.write(large.toPath(), java.util.Collections.nCopies(Memory.MEM_WORDS + 1, "0"));
        for (String file : new String[] { bad.getPath(), large.getPath(),
                                          folder.getRoot() + "/missing" })
        {
            try
            {
                new PipelineSimulator(file, true);
                fail(file);
            }
            catch (MIPSIOException e)
            {
            }
        }
        // blank lines are skipped
        File blank = folder.newFile();
        // Only fc000000, the HALT word, is kept, so the run ends at once.
        Files.write(blank.toPath(), List.of("", "fc000000", ""));
        new PipelineSimulator(blank.getPath(), true).run();

        // Loads from 2 (unaligned), -4 (immediate 0xfffc, sign-extended) and 4096 (one word past
        // the end) must each throw MIPSException from wordIndex during the run.
        for (int addr : new int[] { 2, -4, Memory.MEM_WORDS * 4 })
        {
            try
            {
                run(new int[] { i(0, 0, 1, addr), HALT });
                fail("address " + addr);
            }
            catch (MIPSException e)
            {
            }
        }
    }

    @Test
    public void floatLoadAndStore() throws IOException
    {
        // F1 = 1.5 and F2 = 2.5 load through integer base R1 = 0x100, and F3 = 4.0 and F2 are
        // stored at 0x108 and 0x10c. R4 loads 0x118 from 0x110, and F4 = F3 + F1 = 5.5 is stored
        // through it.
        PipelineSimulator sim = run(new int[] {
            i(5, 0, 1, 0x100), i(2, 1, 1, 0), i(2, 1, 2, 4), r(18, 1, 2, 3, 0),
            i(3, 1, 3, 8), i(3, 1, 2, 12), r(18, 3, 1, 4, 0), i(0, 1, 4, 16), i(3, 4, 4, 0), HALT },
            bits(1.5f), bits(2.5f), 0, 0, 0x118);
        assertEquals(1.5f, freg(sim, 1), 0);
        assertEquals(2.5f, freg(sim, 2), 0);
        assertEquals(4.0f, freg(sim, 3), 0);
        assertEquals(4.0f, sim.getMemory().getFloatDataAtAddr(0x108), 0);
        assertEquals(2.5f, sim.getMemory().getFloatDataAtAddr(0x10c), 0);
        // S.S held by a load-use stall on its base still stores the F4 written meanwhile
        assertEquals(5.5f, sim.getMemory().getFloatDataAtAddr(0x118), 0);
    }

    @Test
    public void floatArithmeticAndConversions() throws IOException
    {
        // F3 holds the raw int 7 from 0x108; opcode 22 turns it into 7.0, and opcode 23 turns F6 =
        // 3.75 into the int 3, which the store writes unchanged at 0x10c.
        PipelineSimulator sim = run(new int[] {
            i(5, 0, 1, 0x100), i(2, 1, 1, 0), i(2, 1, 2, 4), i(2, 1, 3, 8),
            r(18, 1, 2, 4, 0), r(19, 1, 2, 5, 0), r(20, 1, 2, 6, 0), r(21, 1, 2, 7, 0),
            r(22, 3, 0, 8, 0), r(23, 6, 0, 9, 0), i(3, 1, 9, 12), HALT },
            bits(1.5f), bits(2.5f), 7);
        assertEquals(4.0f, freg(sim, 4), 0);
        assertEquals(-1.0f, freg(sim, 5), 0);
        assertEquals(3.75f, freg(sim, 6), 0);
        assertEquals(0.6f, freg(sim, 7), 0);
        assertEquals(7.0f, freg(sim, 8), 0);
        assertEquals(3, sim.getMemory().getIntDataAtAddr(0x10c));
    }

    @Test
    public void floatComparisons() throws IOException
    {
        // F1 = 1.5, F2 = 2.5; each comparison once true, once false.
        int[] program = new int[16];
        program[0] = i(5, 0, 1, 0x100);
        program[1] = i(2, 1, 1, 0);
        program[2] = i(2, 1, 2, 4);
        // Each row is an opcode, a first F register and a second F register; rows alternate a pair
        // expected true (1.0) and one expected false (0.0), written from F10 upward. With 3 setup
        // words, 12 cases and HALT, the program fills exactly 16 words.
        int[][] cases = { {24, 1, 2}, {24, 2, 1}, {25, 1, 1}, {25, 2, 1}, {26, 2, 1}, {26, 1, 1},
                          {27, 1, 1}, {27, 1, 2}, {28, 1, 1}, {28, 1, 2}, {29, 1, 2}, {29, 2, 2} };
        for (int n = 0; n < cases.length; n++)
            program[3 + n] = r(cases[n][0], cases[n][1], cases[n][2], 10 + n, 0);
        program[15] = HALT;
        PipelineSimulator sim = run(program, bits(1.5f), bits(2.5f));
        for (int n = 0; n < cases.length; n++)
            assertEquals("opcode " + cases[n][0], n % 2 == 0 ? 1.0f : 0.0f, freg(sim, 10 + n), 0);
    }
}
