/*
 * Packs files and directories into one zip file at the highest Deflater level. zipFiles turns each
 * input path into a base prefix and hands it to addToZip. addToZip walks directories recursively
 * and names each entry by its absolute path with that prefix removed. Entry headers go through the
 * ZipOutputStream, while file bytes go through the BufferedOutputStream wrapped around it, so that
 * buffer must be flushed before the next entry starts. A failure on one input is logged and the
 * remaining inputs still go in; a failure on close deletes the partial zip.
 */
package com.galvano.zip;

import com.galvano.browser.log.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {
	// 从路径中删除根目录
	private static boolean stripRootDir;

	/**
	 * 压缩一个或多个文件成Zip压缩包.
	 * 直接传文件或文件夹路径给第一个参数
	 * 
	 * @param strFiles 文件或文件夹路径，可传多个文件和文件夹
	 * @param strZipPath 目标Zip文件
	 * @param strComment 压缩包内文件注释， 可以是null
	 * @throws FileNotFoundException 目标Zip文件无法创建的时候会报这个错误
	 */	
	public static void zipFiles(String[] strFiles, String strZipPath, String strComment) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(strZipPath);
		CheckedOutputStream cos = new CheckedOutputStream(fos, new CRC32());
		ZipOutputStream zos = new ZipOutputStream(cos);
		BufferedOutputStream bos = new BufferedOutputStream(zos);
		zos.setComment(strComment);
		zos.setMethod(ZipOutputStream.DEFLATED);
		// 压缩文件等级 最大压缩
		zos.setLevel(Deflater.BEST_COMPRESSION);
		for (int i = 0; i < strFiles.length; ++i) {
			File file = new File(strFiles[i]);
			// Missing and unreadable inputs, and directories with nothing in them, are skipped
			// without any entry.
			if (file == null || !file.exists() || !file.canRead()) {
				continue;
			}
			if (file.isDirectory()) {
				String[] fileList = file.list();
				if (fileList == null || fileList.length == 0) {
					continue;
				}
			}
			String strBasePath = strFiles[i].replaceAll("////", "/");
			// For a file the base is its parent with a trailing slash: /sdcard/a/b.txt gives
			// /sdcard/a/ and the entry b.txt. For a directory the base is the directory itself, so
			// /sdcard/a gives /sdcard/a/ and its children appear as x/y.txt with no leading a/.
			if (file.isFile()) {
				strBasePath = strBasePath.substring(0, strBasePath.lastIndexOf("/") + 1);
			} else {
				strBasePath = strBasePath.replaceAll("/$", "");
				strBasePath += "/";
			}
			// 这样可以保证是目录的基目录一直是从目录自身开始
			if (strBasePath.indexOf("/") != strBasePath.length() - 1) {
				if (stripRootDir) {
					strBasePath = strBasePath.replaceAll("[^/]+/$", "");
				}
			}
			try {
			    addToZip(zos, bos, file, strBasePath);// 添加到压缩包
			}catch(IOException e){
			    DebugLog.log("Feedback" , e.toString());
			}
		}
		try {
			// Closing the outermost stream finishes the zip. If that fails, the partial file is
			// deleted and the error is rethrown as the declared FileNotFoundException, with the
			// original kept as its cause.
			bos.close();
		} catch (IOException e) {
		    DebugLog.log("Feedback" , e.toString());
		    new File(strZipPath).delete();
		    FileNotFoundException fnf = new FileNotFoundException(e.toString());
		    fnf.initCause(e);
		    throw fnf;
		}
		
	}
	/**
	 * 从路径中检测出目录名，并将文件添加放进去
	 * 
	 * @param zos 压缩包输出流
	 * @param bos 写入压缩包的缓冲流
	 * @param file 要添加的文件或文件夹
	 * @param basePath 压缩包目录基地址
	 * @throws IOException.
	 */	
	private static void addToZip(ZipOutputStream zos, BufferedOutputStream bos, File file, String basePath) throws IOException {
		ZipEntry entry = null;
		String pathName = file.getAbsolutePath();
		pathName = pathName.replaceAll("////", "/");
		pathName = pathName.replaceAll("//", "/");
		if (file.isDirectory()) {// 如果是文件夹，需要加"/"结束
			pathName = pathName.replaceAll("/$", "");
			pathName += "/";
		}
		// Plain text replace, not a regex: /sdcard/a/x/y.txt with base /sdcard/a/ becomes x/y.txt,
		// and the subdirectory /sdcard/a/x/ becomes x after the next line.
		pathName = pathName.replace(basePath, "");
		pathName = pathName.replaceAll("/$", "");
		if (file.isDirectory()) {
			// The top directory reduces to an empty name and so gets no entry of its own.
			if (!"".equals(pathName)) {
				entry = new ZipEntry(pathName + "/"); // 文件夹条目需要加"/"
				zos.putNextEntry(entry);
			}
			// 遍历下一级目录
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					addToZip(zos, bos, files[i], basePath);
				}
			}
		} else {
			// 读取文件添加到压缩包
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			try {
			entry = new ZipEntry(pathName);
			zos.putNextEntry(entry);
			byte[] buffer = new byte[1024];
			int count = bis.read(buffer);
			while (count != -1) {
				bos.write(buffer, 0, count);
				count = bis.read(buffer);
			}
			// Pushes the buffered bytes into the current entry before any later putNextEntry;
			// without it they would land in the following entry.
			bos.flush();
			} finally {
				bis.close();
			}
		}
	}
}
