/*
 * Compiles small scripts in memory into the binary layout the engine reads, loads them through its
 * private readFunctions and runs them. The tests cover calls, loops, break, branches, operators,
 * arrays, pauses and failures. Calls the script does not define go to a resolver that records them
 * in out, where a call to out pops the value stack, so each test compares out with the expected
 * trace.
 */
import static org.junit.Assert.*;

import app.script.runtime.FunctionResolver;
import app.script.runtime.ScriptEngine;
import app.script.runtime.ValueCache;
import app.value.Value;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The script engine on compiled scripts: calls, loops, branches, operators, arrays, pauses. */
public class ScriptEngineTest {

    /**
     * Filled by the resolver: the popped value for a call to out, otherwise the name that was
     * called.
     */
    private final List<String> out = new ArrayList<String>();

    /**
     * Compiles lines in the engine's format: "function NAME" starts a function, every other line
     * is "name type value" (value may hold blanks).
     */
    private ScriptEngine load(String... lines) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int functions = 0;
        for (String line : lines) {
            if (line.startsWith("function ")) {
                functions++;
            }
        }
        data.writeInt(functions);
        boolean open = false;
        for (String line : lines) {
            // Split into at most three fields, so a value that holds blanks stays whole.
            String[] f = line.split(" ", 3);
            if (f[0].equals("function")) {
                if (open) {
                    write(data, "endFunction", 0, "");
                }
                write(data, "Function", 0, f[1]);
                open = true;
            } else {
                write(data, f[0], Integer.parseInt(f[1]), f.length > 2 ? f[2] : "");
            }
        }
        write(data, "endFunction", 0, "");
        ScriptEngine engine = new ScriptEngine();
        engine.setResolver(new FunctionResolver() {
            public Value resolve(ValueCache locals, String name) {
                out.add(name.equals("out") ? ValueCache.pop().asString() : name);
                return null;
            }
        });
        // readFunctions is private, so it is invoked by reflection with the stream and a source
        // name built from the line count.
        Method read = ScriptEngine.class.getDeclaredMethod("readFunctions", DataInputStream.class, String.class);
        read.setAccessible(true);
        read.invoke(engine, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), "/test" + lines.length + ".s");
        return engine;
    }

    /**
     * Each record is the name, an empty UTF string, the type as one byte (write keeps only its low
     * 8 bits) and the value.
     */
    private static void write(DataOutputStream data, String name, int type, String value) throws Exception {
        data.writeUTF(name);
        data.writeUTF("");
        data.write(type);
        data.writeUTF(value);
    }

    private List<String> run(ScriptEngine engine, String function) {
        // enter must accept the function and a single run must finish it, so this helper suits
        // only scripts that never pause.
        assertTrue(engine.enter(function));
        assertTrue(engine.run());
        return out;
    }

    @Test
    public void aFunctionLoopsCallsAnotherAndBranchesOnItsResult() throws Exception {
        // Trace: i 0 gives r 0 and prints 0; i 1 gives r 2, which is not above 2, and prints 0; i
        // 2 gives r 4 and prints 4; then i 3 ends the loop.
        ScriptEngine engine = load(
                "function main", "int 0 i", "int 0 r", "i 2 0",
                "while 0", "_PUSH 0 i<3", "EBreak 0",
                "_PUSH 0 i", "_PUSHF 0 twice", "r 2 _POP",
                "_PUSH 0 r>2", "if 0", "_PUSH 0 r", "out 1", "else 0", "_PUSH 0 0", "out 1", "endif 0",
                "i 2 i+1", "loop 0",
                "function twice", "int 0 x", "x 2 _POP", "_PUSH 0 x*2", "return 0 x*2");
        assertEquals("[0, 0, 4]", run(engine, "main").toString());
        assertNull("the value stack is left empty", ValueCache.pop());
    }

    @Test
    public void operatorsOnNumbersAndText() throws Exception {
        // Integer division truncates, so 7/2 is 3. Comparisons, && and || give 1 or 0, and + on a
        // String concatenates.
        String[] expressions = {"7+5", "7-5", "7*5", "7/2", "7%5", "6&3", "6|3", "1<<4", "16>>2", "3==3",
            "3!=3", "2<3", "2>3", "3<=3", "2>=3", "1&&0", "1||0", "s+\"cd\"", "s==\"ab\"", "s!=\"ab\""};
        List<String> lines = new ArrayList<String>();
        lines.add("function main");
        lines.add("String 0 s");
        lines.add("s 2 \"ab\"");
        for (String e : expressions) {
            lines.add("_PUSH 0 " + e);
            lines.add("out 1");
        }
        assertEquals("[12, 2, 35, 3, 2, 2, 7, 16, 4, 1, 0, 1, 0, 1, 0, 0, 1, abcd, 1, 0]",
                run(load(lines.toArray(new String[0])), "main").toString());
    }

    @Test
    public void arrayElementsAreWrittenWhereTheLeftSideNamesThem() throws Exception {
        // A size is pushed before each array declaration, so a gets 3 elements and t gets 2. a[0]
        // is never written and reads 0, a[2] is a[1]+1 = 6, getLen on a gives 3, and a[0] = a[2]
        // copies 6.
        ScriptEngine engine = load("function main",
                "_PUSH 0 3", "int 0 a[]", "_PUSH 0 2", "String 0 t[]",
                "a[1] 2 5", "a[2] 2 a[1]+1", "t[1] 2 \"x\"",
                "_PUSH 0 a[0]", "out 1", "_PUSH 0 a[1]", "out 1", "_PUSH 0 a[2]", "out 1",
                "_PUSH 0 t[1]", "out 1", "_PUSH 0 a", "_PUSHF 0 getLen", "out 1",
                "_PUSH 0 a[2]-a[1]", "out 1", "a[0] 2 a[2]", "_PUSH 0 a[0]", "out 1");
        assertEquals("[0, 5, 6, x, 3, 1, 6]", run(engine, "main").toString());
    }

    @Test
    public void aLoopOfManyCallsRunsToItsEnd() throws Exception {
        // A hundred thousand calls to step, which declares a local, must finish within one run and
        // leave i at 100000.
        ScriptEngine engine = load("function main", "int 0 i",
                "while 0", "_PUSH 0 i<100000", "EBreak 0", "step 1", "i 2 i+1", "loop 0",
                "_PUSH 0 i", "out 1",
                "function step", "int 0 x");
        assertEquals("[100000]", run(engine, "main").toString());
    }

    @Test
    public void aFailingScriptEndsAndTheNextOneCanEnter() throws Exception {
        // Assigning a string to the int i fails. run still reports an end, never is not called,
        // and main can be entered again.
        ScriptEngine engine = load("function main", "int 0 i", "i 2 \"x\"", "never 1");
        run(engine, "main");
        assertTrue(engine.enter("main"));
        assertTrue(engine.run());
        assertEquals("[]", out.toString());
    }

    @Test
    public void breakLeavesOnlyTheInnerLoop() throws Exception {
        // The inner loop starts j at 0, adds 1 and breaks at j == 1. Each of the two outer passes
        // prints 1, and the outer loop ends with i at 2.
        ScriptEngine engine = load("function main", "int 0 i", "int 0 j",
                "while 0", "_PUSH 0 i<2", "EBreak 0",
                "j 2 0",
                "while 0", "_PUSH 0 j==1", "if 0", "break 0", "endif 0", "j 2 j+1", "loop 0",
                "_PUSH 0 j", "out 1", "i 2 i+1", "loop 0",
                "_PUSH 0 i", "out 1");
        assertEquals("[1, 1, 2]", run(engine, "main").toString());
    }

    @Test
    public void nestedIfsMatchTheirOwnElseAndEndif() throws Exception {
        // The first outer if is false, so its inner if is skipped, else branch included, and 3 is
        // printed. The second outer if is true, and its inner false if prints 5.
        ScriptEngine engine = load("function main", "int 0 c",
                "_PUSH 0 0", "if 0",
                "_PUSH 0 1", "if 0", "_PUSH 0 1", "out 1", "else 0", "_PUSH 0 2", "out 1", "endif 0",
                "else 0", "_PUSH 0 3", "out 1", "endif 0",
                "_PUSH 0 1", "if 0",
                "_PUSH 0 0", "if 0", "_PUSH 0 4", "out 1", "else 0", "_PUSH 0 5", "out 1", "endif 0",
                "else 0", "_PUSH 0 6", "out 1", "endif 0");
        assertEquals("[3, 5]", run(engine, "main").toString());
    }

    @Test
    public void aPauseWaitsForResumeAndAWaitCountsFramesDown() throws Exception {
        // pause stops the script after first until resume is called. A wait of 2 then holds it for
        // the two runs after resume, and only the third run prints third and ends.
        ScriptEngine engine = load("function main", "first 1", "pause 3", "second 1", "_PUSH 0 2", "wait 4",
                "third 1");
        assertTrue(engine.enter("main"));
        assertFalse(engine.run());
        assertTrue(engine.isFinished());
        assertFalse("one entry function at a time", engine.enter("main"));
        assertFalse(engine.run());
        engine.resume();
        assertFalse(engine.run());
        assertFalse(engine.run());
        assertEquals("[first, second]", out.toString());
        assertTrue(engine.run());
        assertEquals("[first, second, third]", out.toString());
    }

    @Test
    public void anUnknownFunctionIsOnlyReported() throws Exception {
        ScriptEngine engine = load("function main", "nothing 1", "_PUSH 0 1", "out 1");
        // With no resolver, enter on an undefined function returns false and the call to nothing
        // is skipped. The call to out is skipped too, so the 1 pushed for it is still on the
        // shared stack.
        engine.setResolver(null);
        assertFalse(engine.enter("missing"));
        assertTrue(engine.enter("main"));
        assertTrue(engine.run());
        assertEquals(1, ValueCache.pop().asInt());
    }
}
