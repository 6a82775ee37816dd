/*
 * Writes a string to a file as UTF-8 bytes, creating the directory first, and returns the written
 * file's absolute path, or null when opening or writing throws.
 */
package com.dordenor.xiaodaomuyu.template.view2json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 模板文件读写
 */
public class FileUtils {

	/**
	 * 将字符串写入 dir/fileName，返回文件的绝对路径，失败返回 null
	 */
	public static String saveStr2File(String content, String dir, String fileName) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileName);
		FileOutputStream fos = null;
		try {
			// An existing file of that name is overwritten, not appended to.
			fos = new FileOutputStream(file);
			fos.write(content.getBytes("UTF-8"));
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
