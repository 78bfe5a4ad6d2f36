/*
 * Cuts a thread dump down to stack traces from the main thread and from threads running
 * com.dratebex code. Each thread's frames and lock lines are kept under a label, and the whole
 * result is size-capped.
 */
package com.dratebex;

final class AnrTraceFilter {
  static String filter(String dump) {
    StringBuilder retained = new StringBuilder();
    StringBuilder current = new StringBuilder();
    boolean mainThread = false;
    boolean application = false;
    int trackedThreads = 0;
    // The appended "END" header acts as a final thread start, so the last real thread block is
    // flushed by the same code path.
    for (String line : (dump + "\n\"END\"").split("\n")) {
      if (line.startsWith("\"")) {
        // The post-increment keeps at most seven blocks, counters 0 to 6. Blocks that are neither
        // main nor application are dropped without using a slot.
        if ((mainThread || application) && current.length() > 0 && trackedThreads++ < 7) {
          retained.append(mainThread ? "main\n" : "worker\n").append(current).append('\n');
        }
        current.setLength(0);
        mainThread = line.startsWith("\"main\"");
        application = false;
      } else if (line.matches("\\s+at [A-Za-z_$][A-Za-z0-9_.$<>]*\\([^\\r\\n]*\\)")) {
        application |= line.contains("com.dratebex.");
        // The 5000 check runs before the append, so one block can run slightly past 5000
        // characters.
        if (current.length() < 5000) current.append(line).append('\n');
      } else if (line.matches("\\s+- (waiting|locked|sleeping).*<(0x)?[0-9a-fA-F]+>.*")
          && current.length() < 5000) {
        current.append(line).append('\n');
      }
    }
    // Caps the output at 16,000 characters, cutting mid-line if needed.
    return retained.substring(0, Math.min(retained.length(), 16_000));
  }
}
