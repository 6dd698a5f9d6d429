/*
 * Keeps one native command running on a daemon thread. setCommand copies the argument list, and
 * startProcess launches the command in the files folder with stderr merged into stdout. The thread
 * drains the output until it ends, waits for the exit, pauses a second and starts the command
 * again. stop sets the shared volatile flag, interrupts the thread and destroys the live process,
 * which ends the drain so the loop sees the flag. setCommand must come before startProcess, and
 * AppContext's context must already be set.
 */
package com.zalrinex.shadowsocks.core;

import com.zalrinex.shadowsocks.AppContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one native program in the app's files folder (where the service's relative paths and
 * sockets are) on its own thread and starts it again each time it exits, until stop.
 */
public class ProcessSupervisor {
    private List<String> command = null;
    private volatile boolean stopped = false;
    private volatile Process process = null;
    private Thread thread = null;

    public void setCommand(List<String> command) {
        // A copy, so later changes to the caller's list never reach the running loop.
        this.command = new ArrayList<String>(command);
    }

    public void startProcess() {
        this.stopped = false;
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ProcessSupervisor.this.stopped) {
                    try {
                        ProcessSupervisor.this.process = new ProcessBuilder(ProcessSupervisor.this.command).directory(AppContext.getContext().getFilesDir()).redirectErrorStream(true).start();
                        // stop may run between the loop check and start(); destroying here keeps a
                        // process launched after stop from living on.
                        if (ProcessSupervisor.this.stopped) {
                            ProcessSupervisor.this.process.destroy();
                        }
                        // Its output is read and dropped, so the program never blocks on a full pipe.
                        InputStream output = ProcessSupervisor.this.process.getInputStream();
                        byte[] buffer = new byte[4096];
                        while (output.read(buffer) != -1) {
                        }
                        // Reached only once the output stream has closed, which normally means the
                        // process has ended.
                        ProcessSupervisor.this.process.waitFor();
                    } catch (InterruptedException e) {
                        // An interrupt from stop ends the loop instead of restarting.
                        break;
                    } catch (Exception e) {
                        // Any other failure, such as a program that cannot start, is printed and
                        // retried after the pause.
                        e.printStackTrace();
                    }
                    // A second between restarts keeps a program that cannot start from spinning.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public void stop() {
        this.stopped = true;
        if (null != this.thread) {
            this.thread.interrupt();
            this.thread = null;
        }
        Process p = this.process;
        if (null != p) {
            p.destroy();
            this.process = null;
        }
    }
}
