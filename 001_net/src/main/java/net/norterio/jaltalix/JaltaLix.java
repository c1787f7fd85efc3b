/*
 * Prints startup diagnostics to standard output: the running process ID with an early-init banner,
 * and a labelled client PID line when asked.
 */
package net.norterio.jaltalix;

public class JaltaLix {
    public static final String MOD_ID = "jaltalix";

    public static void init() {
        long pid = ProcessHandle.current().pid();
        System.out.println("当前进程 PID: " + pid);
        System.out.println("JaltaLix Early Init - Common Layer");
    }

    /**
     * Queries the process handle on every call; nothing is cached.
     */
    public static long currentPid() {
        return ProcessHandle.current().pid();
    }

    public static void logClientPid(String label) {
        System.out.println("[JaltaLix] " + label + " client PID: " + currentPid());
    }
}
