/*
 * Starts sh or su, feeds it one command followed by exit, and waits for the shell to end. It then
 * collects the exit code, output and error text into a CommandResult.
 */
package com.belnetec.mo365.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs shell commands, as root when asked ("su").
 */
public class ShellUtils {

	/** Whether root is granted to the app. */
	public static boolean checkRootPermission() {
		// echo always succeeds, so a zero exit code shows that su started and ran the command; if
		// su cannot be started, the result stays -1.
		return execCommand("echo root", true).result == 0;
	}

	public static CommandResult execCommand(String command, boolean isRoot) {
		CommandResult commandResult = new CommandResult();
		try {
			Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.write(command.getBytes());
			// Without exit, the shell would keep reading its input and waitFor would not return.
			os.writeBytes("\nexit\n");
			os.flush();
			commandResult.result = process.waitFor();
			commandResult.successMsg = read(new BufferedReader(new InputStreamReader(process.getInputStream())));
			commandResult.errorMsg = read(new BufferedReader(new InputStreamReader(process.getErrorStream())));
			os.close();
			process.destroy();
		} catch (IOException e) {
			commandResult.errorMsg = e.getMessage();
		} catch (InterruptedException e) {
			commandResult.errorMsg = e.getMessage();
		}
		return commandResult;
	}

	private static String read(BufferedReader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			// Lines are joined without separators, so output "a" and "b" on two lines becomes
			// "ab".
			text.append(line);
		}
		reader.close();
		return text.toString();
	}

	public static class CommandResult {
		/** The exit code; -1 when the shell could not run. */
		public int result = -1;
		public String successMsg = "";
		public String errorMsg = "";
	}
}
