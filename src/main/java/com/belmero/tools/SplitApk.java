/*
 * Produces signed per-channel copies of one APK, all from the constructor: it reads channel IDs
 * from info/channel.txt and decodes the APK once with the jar under info. For each channel it then
 * writes the ID into assets/MOE_CHANNEL of the decoded folder, rebuilds an unsigned APK, signs it
 * with jarsigner and deletes the unsigned file. The decoded folder and the unsigned file are
 * reused across channels, so every step must finish before the next starts.
 */
package com.belmero.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SplitApk {

	String apkName;
	String keyFile;
	String keyName;
	String keyPasswd;
	/**
	 * Trimmed channel IDs in file order; a blank line yields an empty ID, and a repeated ID
	 * overwrites the signed APK of the same name.
	 */
	List<String> qudao = new ArrayList<String>();
	String curPath = new File("./").getAbsolutePath();

	public SplitApk(String apkName, String keyFile, String keyName,
			String keyPasswd) {
		this.apkName = apkName;
		this.keyFile = keyFile;
		this.keyName = keyName;
		this.keyPasswd = keyPasswd;
		readChannelFile();
		try {
			modifyQudao();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 读取配置文件
	private void readChannelFile() {
		File f = new File("info/channel.txt");
		// If the file is missing, the list stays empty, so only the decode runs and no package is
		// built.
		if (f.exists() && f.isFile()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(f));
				String line = null;
				while ((line = br.readLine()) != null) {
					qudao.add(line.trim());
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	// 为每个渠道写入 MOE_CHANNEL，重新打包并签名
	private void modifyQudao() throws Exception {
		// 先强制拆包方便修改
		String[] cmdUnpack = { "java", "-jar", "info/ShakaApktool.jar", "d",
				"-s", "-f", apkName + ".apk" };
		runCmd(cmdUnpack);
		String outPath = apkName+"-out";
		File f = new File(outPath);
		if (!f.exists()) {
			f.mkdir();
		}
		for (int i = 0; i < qudao.size(); i++) {
			String chid = qudao.get(i);
			System.out.println("生成包: "+chid+":");
			// 写文件
			File file = new File(apkName + "/assets/MOE_CHANNEL");
			File par = file.getParentFile();
			if (!par.exists()) {
				par.mkdir();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fout = new FileOutputStream(file);
			fout.write(chid.getBytes());
			fout.close();
			// The same unsigned path serves every channel and is deleted after signing, e.g.
			// game-out/game_un.apk.
			String unsignApk = outPath+"/"+apkName + "_un.apk";
			// 打包
			String[] cmdPack = { "java", "-jar", "info/ShakaApktool.jar", "b",
					apkName, "-o", unsignApk };
			runCmd(cmdPack);
			// 签名
			String signApk = outPath+"/"+apkName + "-" + chid + ".apk";
			String[] cmdKey = { "jarsigner", "-verbose", "-keystore", keyFile,
					"-storepass", keyPasswd, "-signedjar", signApk, unsignApk,
					keyName };
			runCmd(cmdKey);
			// 删除未签名apk
			File unApk =new File(unsignApk);
			unApk.delete();
		}
		System.out.println("OK");
	}

	private void runCmd(String[] cmd) throws Exception {
		// Reading output and errors to the end and waiting for the exit makes each command finish
		// before the next step uses its files; a command that fails stops the build.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader br = new BufferedReader(new InputStreamReader(
				p.getInputStream()));
		String msg = null;
		while ((msg = br.readLine()) != null) {
			System.out.println(msg);
		}
		br.close();
		if (p.waitFor() != 0) {
			throw new Exception(cmd[0] + " exited with " + p.exitValue());
		}
	}

	/**
	 * Splits on runs of whitespace, so no argument can contain a space; the exit status is ignored
	 * and errors are only printed.
	 */
	public void runCmd(String cmd) {
		try {
			Process p = new ProcessBuilder(cmd.trim().split("[ \t\n\r\f]+")).redirectErrorStream(true).start();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			String msg = null;
			while ((msg = br.readLine()) != null) {
				System.out.println(msg);
			}
			br.close();
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
