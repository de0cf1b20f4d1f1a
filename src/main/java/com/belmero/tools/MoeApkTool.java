/*
 * Entry point that takes a keystore path, key alias and password, then hands each file in the
 * working directory whose name contains ".apk" to SplitApk, whose constructor does all the
 * building and signing. APKs are processed one after another, and an exception from any of them
 * ends the run before the final message.
 */
package com.belmero.tools;

import java.io.File;

/**
 * 
 * @ClassName: MoeApkTool
 * @Description: 根据输入的key文件，key文件名，key文件密码（自行使用keytool生成）批量打包包含MOE_CHANNEL的apk渠道包文件
 * @external_dir
 * 			java.jar
 *			|-apk文件
 *			|-androidkey文件（密匙文件）
 *			|-info
 *			|-|-channel.txt
 *			|-|-ShakaApktool.jar
 * 
 */
public class MoeApkTool {

	public static void main(String[] args) {
		System.out.println();
		System.out.println("Code by jdoe, http://www.jdoe.example");
		System.out.println();
		if (args.length!=3) {
			System.out.println("usage: java -jar MoeApkTool.jar keyFile keyName keyPasswd");
			System.out.println("Example: java -jar MoeApkTool.jar myAndroidkey jdoe 123456");
			System.out.println();
			return;
		}
		String keyFile = args[0];
		String keyName = args[1];
		String keyPasswd = args[2];
		File f = new File("./");
		if (f.exists()) {
			for (File file:f.listFiles()) {
				if (file.isFile()) {
					String fileName = file.getName();
					if (fileName.contains(".apk")) {
						// Keeps the text before the first ".apk", e.g. "game.apk" gives "game".
						String apkName = fileName.substring(0, fileName.indexOf(".apk"));
						new SplitApk(apkName,keyFile,keyName,keyPasswd);
					}
				}
			}
			System.out.println("ALL IS OK");
		}
	}

}
