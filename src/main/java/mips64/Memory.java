package mips64;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * This class represents the memory of the MIPS64 pipeline simulator:
 * 32-bit words at byte addresses, holding the program and its data.
 * A float is kept as the word's raw bits.
*/
public class Memory
{
    /**
     * The number of 32-bit words in memory.
    */
    static final int MEM_WORDS = 1024;

    /**
     * The words of memory.
    */
    int[] words = new int[MEM_WORDS];
    /**
     * The words as loaded from the program image.
    */
    int[] loadedWords;

    /**
     * Create a memory filled from the program image "fileName": one 32-bit
     * word per line in hexadecimal, loaded from address 0 upward; blank
     * lines are skipped.
     *
     * @param fileName The program image.
    */
    public Memory(String fileName)
    {
        List<String> lines;
        try
        {
            // Any read failure, a missing file included, becomes a MIPSIOException, which main
            // reports before exiting with status 1.
            lines = Files.readAllLines(Paths.get(fileName));
        }
        catch (IOException e)
        {
            throw new MIPSIOException("cannot read " + fileName + ": " + e);
        }

        int count = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i).trim();
            // Blank lines take no address, so each word sits at 4 times the number of words before
            // it.
            if (line.isEmpty()) continue;
            // Checked before the write, so exactly MEM_WORDS words load and one more fails.
            if (count == MEM_WORDS)
                throw new MIPSIOException(fileName + ": image larger than memory ("
                                          + MEM_WORDS + " words)");
            try
            {
                // Unsigned parsing accepts ffffffff, which parseInt would reject; words with bit
                // 31 set become negative ints.
                words[count] = Integer.parseUnsignedInt(line, 16);
            }
            catch (NumberFormatException e)
            {
                throw new MIPSIOException(fileName + " line " + (i + 1)
                                          + ": not a hex word: " + line);
            }
            count++;
        }
        // Kept apart from words so printResults can list only the words that changed.
        loadedWords = words.clone();
    }

    /**
     * Get the index of the word at byte address addr.
     *
     * @param addr The byte address.
     * @return The word index.
    */
    private int wordIndex(int addr)
    {
        // Byte addresses must be multiples of 4 from 0 to 4092; 2, -4 and 4096 all throw.
        if (addr < 0 || addr >= MEM_WORDS * 4 || addr % 4 != 0)
            throw new MIPSException("bad memory address: " + addr);
        return addr / 4;
    }

    /**
     * Decode the instruction word at byte address addr.
     *
     * @param addr The byte address.
     * @return The decoded instruction.
    */
    public Instruction getInstAtAddr(int addr)
    {
        int word = words[wordIndex(addr)];
        // The unsigned shift keeps opcodes 32 to 63 positive; a signed shift would make them
        // negative.
        int opcode = word >>> 26;
        Instruction inst;

        switch (opcode)
        {
          case 0: case 1: case 2: case 3: case 5: case 10: case 12: case 14:
          case 32: case 33: case 34: case 35: case 36: case 37: case 41: case 43:
            ITypeInst iInst = new ITypeInst();
            iInst.rs = (word >>> 21) & 0x1f;
            iInst.rt = (word >>> 16) & 0x1f;
            iInst.immed = word & 0xffff;
            inst = iInst;
            break;

          case 40: case 42: case 63:
            JTypeInst jInst = new JTypeInst();
            jInst.offset = word & 0x3ffffff;
            inst = jInst;
            break;

          // Every opcode not listed, unused ones too, decodes as R-type; the low six bits of the
          // word are kept in no field.
          default:
            RTypeInst rInst = new RTypeInst();
            rInst.rs = (word >>> 21) & 0x1f;
            rInst.rt = (word >>> 16) & 0x1f;
            rInst.rd = (word >>> 11) & 0x1f;
            rInst.shamt = (word >>> 6) & 0x1f;
            inst = rInst;
        }
        inst.setOpcode(opcode);
        return inst;
    }

    /**
     * @param addr The byte address.
     * @return The word at addr as an int.
    */
    public int getIntDataAtAddr(int addr)
    {
        return words[wordIndex(addr)];
    }

    /**
     * @param addr The byte address.
     * @return The word at addr as a float.
    */
    public float getFloatDataAtAddr(int addr)
    {
        return Float.intBitsToFloat(words[wordIndex(addr)]);
    }

    /**
     * @param addr The byte address.
     * @param data The int to write at addr.
    */
    public void setIntDataAtAddr(int addr, int data)
    {
        words[wordIndex(addr)] = data;
    }

    /**
     * @param addr The byte address.
     * @param data The float to write at addr, as its raw bits.
    */
    public void setFloatDataAtAddr(int addr, float data)
    {
        words[wordIndex(addr)] = Float.floatToRawIntBits(data);
    }
}
