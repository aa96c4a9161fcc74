// Runner: a script line that an area adds; the word "foo" is served by the class host.lines.FooLine.
package host.lines;

public interface ScriptLine {
    /** Does what the line says; rest is the line after its first word. */
    void run(String rest);
}
