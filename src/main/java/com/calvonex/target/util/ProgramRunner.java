package com.calvonex.target.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * A utility class which runs programs
 */
public class ProgramRunner
{
    /**
     * Runnable that consumes all information from given InputStream in a loop.
     * It silently ends when its end condition is reached.
     */
    private static class InputStreamDrainerThread extends  Thread
    {
        /**
         * Drained on its own thread so a full error pipe cannot block the child while stdout is
         * read.
         */
        private InputStream fInputStream;        
        
        public InputStreamDrainerThread(InputStream inputStream)
        {
            fInputStream = inputStream;
        }
        
        public void run()
        {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(fInputStream));
                String line;
                while ((line = in.readLine()) != null)
                {
                    output.add(line);
                }
            }
            catch (IOException e)
            {
            }
        }
        
        /**
         * Filled by run(); only read it after join() has returned.
         */
        public List<String> output = new ArrayList<String>();
    }

    /**
     * Executes program with given arguments and captures its output line by line.
     * If the process exits with error, an exception is thrown. 
     */
    private static class Worker implements Callable<String[]>
    {
        public Worker(Object commandLine)
        {
            fArgs = commandLine;
        }        
        
        /**
         * Creates new process to run given program with given arguments. All
         * output from the process is caught and returned as a list of lines.
         * If anything fails, an exception is thrown.
         */  
        public String[] call() throws Exception
        {           
            try
            {
                // An array is passed as separate arguments; any other object is cast to String and
                // split by exec.
                if (fArgs instanceof String[])
                    fProcess = Runtime.getRuntime().exec((String[])fArgs);
                else
                    fProcess = Runtime.getRuntime().exec((String)fArgs);
            }
            finally
            {
                // Set even when exec throws, so terminate() never waits forever; fProcess then
                // stays null.
                fExecCalled = true;
            }
            
            // Create the helper to drain process error stream.
            InputStreamDrainerThread errorStreamDrainer = 
                new InputStreamDrainerThread(fProcess.getErrorStream());
            errorStreamDrainer.start();
            BufferedReader stdOutput = new BufferedReader(
                new InputStreamReader(fProcess.getInputStream()));
                
            // Get the output from the process
            List<String> lines = new ArrayList<String>();
            String line;
            // Reading to end of stream before waitFor avoids a deadlock when the child fills its
            // output pipe.
            while ((line = stdOutput.readLine()) != null)
                lines.add(line);
    
            // Convert the output from the process into a string array              
            String[] output = lines.toArray(new String[lines.size()]);
            
            // Wait for the process to exit, and finish catching its errors
            int exitCode = fProcess.waitFor();
            // Join so the error output is complete before the exit code is acted on.
            errorStreamDrainer.join();
            stdOutput.close();
            fProcess.getErrorStream().close();
            fProcess.getOutputStream().close();
            
            // If the process exited with an error, throw an appropriate exception
            if (exitCode != 0)
                throw new Exception("Process exited with error " + exitCode);
    
            // Return the output from the process to the caller
            return output;
        }

        /**
         * Called from the timeout path, possibly while call() is still running on the worker
         * thread.
         */
        void terminate(Thread thread)
        {
            // Wait until call() executes a process, or until the thread ends without calling it (the
            // task was cancelled before it started). This way we maintain correct memory visibility.
            while (!fExecCalled && thread.isAlive())
                Thread.yield();
            
            // Call the destroy() only when fProcess is still non-null.
            // fExecCalled is volatile, so fProcess is visible here.
            if(fProcess != null)
                fProcess.destroy();
        }

        private Object fArgs;
        private Process fProcess = null;
        private volatile boolean fExecCalled;
    }

    /**
     * Runs program with given arguments and returns its output line by line. program
     * and command line arguments can be given either in a String, or in an array of
     * Strings.
     */
    public static String[] outputLines(Object program, int timeout) throws Exception
    {
        Worker worker = new Worker(program);
        FutureTask<String []> worker_task = new FutureTask<String []>(worker);
        // Runs on a separate thread so the caller can give up after the timeout.
        Thread thread = new Thread(worker_task);
        thread.start();
        
        try
        {
            // Timeout is in seconds; a non-zero exit code comes out as an ExecutionException.
            return worker_task.get(timeout, TimeUnit.SECONDS);
        }
        catch(Exception e)
        {
            // Cancel interrupts the worker, and terminate kills the child process, which cancel
            // alone does not.
            worker_task.cancel(true);
            worker.terminate(thread);
            throw e;
        }
    }
}
