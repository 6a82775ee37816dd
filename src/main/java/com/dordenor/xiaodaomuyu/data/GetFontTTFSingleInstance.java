/*
 * Builds and caches one list of fonts: a fixed catalogue of downloadable fonts on a font store,
 * followed by the .ttf files already in the app's Font folder and the external-storage font
 * folder. instance() lazily creates the shared object. getFontArrayList() fills the list on first
 * use through init(), which replaces the list and then runs initFontList before initLocalFontList,
 * so catalogue entries always come first. Each entry is a FontInfo holding a display name, an
 * optional url, a target folder and a file name; its path on disk is the folder plus the file
 * name.
 */
package com.dordenor.xiaodaomuyu.data;

import com.dordenor.xiaodaomuyu.utils.TTFParser;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetFontTTFSingleInstance {

	private static GetFontTTFSingleInstance myInstance = null;
	private ArrayList<FontInfo> fontList;

	public static GetFontTTFSingleInstance instance() {
		if (myInstance == null) {
			myInstance = new GetFontTTFSingleInstance();
		}
		return myInstance;
	}

	// 初始化，获取字体列表
	public void init() {
		// A new list is created before filling, so calling init again rebuilds the entries instead
		// of appending duplicates.
		fontList = new ArrayList<FontInfo>();
		myInstance.initFontList();
		myInstance.initLocalFontList();
	}

	public GetFontTTFSingleInstance() {
		fontList = new ArrayList<FontInfo>();
	}

	public ArrayList<FontInfo> getFontArrayList() {
		// The catalogue always adds eleven entries, so the list is non-empty after the first fill.
		// Later calls therefore return the cached list without rescanning the folders.
		if (fontList == null || fontList.size() == 0) {
			GetFontTTFSingleInstance.instance().init();
		}
		return fontList;
	}

	/**
	 * Local fonts get a null url, which is what separates them from catalogue entries that still
	 * need downloading.
	 */
	private void initLocalFontList() {
		ArrayList<File> userFontList = new ArrayList<File>();
		userFontList
				.addAll(getArrayListFromDirPath(com.dordenor.xiaodaomuyu.data.AllConstanceData.FontTypeFacePath));
		userFontList
				.addAll(getArrayListFromDirPath(com.dordenor.xiaodaomuyu.data.AllConstanceData.DefaultSystemFontPath));
		for (int i = 0; i < userFontList.size(); i++) {
			TTFParser parser = new TTFParser();
			String ttfName = userFontList.get(i).getName();
			// If TTFParser.parse throws IOException, ttfName keeps the bare file name, for example
			// "a.ttf".
			try {
				ttfName = parser.parse(userFontList.get(i).getParent()
						+ java.io.File.separator
						+ userFontList.get(i).getName());
			} catch (IOException e) {
			}
			FontInfo font = new FontInfo(ttfName, null, userFontList.get(i)
					.getParent(), userFontList.get(i).getName());
			fontList.add(font);
		}
	}

	/**
	 * Returns an empty list when the folder is missing or when listFiles returns null (not a
	 * directory, or an I/O error). The Arrays.asList result is fixed-size, so callers copy it with
	 * addAll rather than changing it.
	 */
	private List<File> getArrayListFromDirPath(final String dirPath) {
		File mImgDir = new File(dirPath);
		if (!mImgDir.exists()) {
			return new ArrayList<File>();
		}
		File[] files = mImgDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// "Font.ttf" and "x.TTF" pass, but ".x.ttf" (hidden) and "a.Ttf" (mixed case) do
				// not. The folder must also match dirPath ignoring case.
				return (filename.endsWith(".ttf") || filename.endsWith(".TTF"))
						&& !filename.startsWith(".")
						&& dir.getAbsolutePath().equalsIgnoreCase(dirPath);
			}
		});
		if (files == null) {
			return new ArrayList<File>();
		}
		return Arrays.asList(files);

	}

	/** The font store's address: the setting fonts.host, by default the store's own host. */
	private static String fontsHost() {
		return System.getProperty("fonts.host", "http://fontstore.example");
	}

	/**
	 * Only describes the fonts; nothing is downloaded here. The display name carries the size in
	 * brackets, the url is the host plus "/ttf/" and the remote name, and the local file name can
	 * differ from the remote one, for example Redocn.ttf is saved as 方正仿宋.ttf in
	 * FontOfficialTypeFacePath.
	 */
	private void initFontList() {

		FontInfo font1 = new FontInfo("微软雅黑(15.4M)",
				fontsHost() + "/ttf/msyh.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "微软雅黑.ttf");
		fontList.add(font1);

		FontInfo font11 = new FontInfo("毛泽东字体(2.4M)",
				fontsHost() + "/ttf/maozedong.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "毛泽东字体.ttf");
		fontList.add(font11);

		FontInfo font12 = new FontInfo("柳体(4.5M)",
				fontsHost() + "/ttf/liuti.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "柳体.ttf");
		fontList.add(font12);

		FontInfo font13 = new FontInfo("站酷高端黑(3.8M)",
				fontsHost() + "/ttf/kuzhangaoduanhei.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "站酷高端黑.ttf");
		fontList.add(font13);

		FontInfo font14 = new FontInfo("方正仿宋(3.4M)",
				fontsHost() + "/ttf/Redocn.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "方正仿宋.ttf");
		fontList.add(font14);

		FontInfo font15 = new FontInfo("AROLY(424k)",
				fontsHost() + "/ttf/AROLY.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "AROLY.ttf");
		fontList.add(font15);

		FontInfo font16 = new FontInfo("CATHEDRAL_normal_Mariag(26k)",
				fontsHost() + "/ttf/CATHEDRAL_normal_Mariag.ttf",
				AllConstanceData.FontOfficialTypeFacePath,
				"CATHEDRAL_normal_Mariag.ttf");
		fontList.add(font16);

		FontInfo font17 = new FontInfo("Castro(34k)",
				fontsHost() + "/ttf/Castro.ttf",
				AllConstanceData.FontOfficialTypeFacePath, "Castro.ttf");
		fontList.add(font17);

		FontInfo font18 = new FontInfo(
				"SIMPLIFICA-Typeface(56k)",
				fontsHost() + "/ttf/SIMPLIFICATypeface.ttf",
				AllConstanceData.FontOfficialTypeFacePath,
				"SIMPLIFICA-Typeface.ttf");
		fontList.add(font18);

		FontInfo font19 = new FontInfo("Motorless-Default(44k)",
				fontsHost() + "/ttf/Motorless-Default.ttf",
				AllConstanceData.FontOfficialTypeFacePath,
				"Motorless-Default.ttf");
		fontList.add(font19);

		FontInfo font110 = new FontInfo("Motorless-Drilled(163k)",
				fontsHost() + "/ttf/Motorless-Drilled.ttf",
				AllConstanceData.FontOfficialTypeFacePath,
				"Motorless-Drilled.ttf");
		fontList.add(font110);

		FontInfo font111 = new FontInfo("Motorless-Hammered(163k)",
				fontsHost() + "/ttf/Motorless-Hammered.ttf",
				AllConstanceData.FontOfficialTypeFacePath,
				"Motorless-Hammered.ttf");
		fontList.add(font111);
	}

	/**
	 * This is an inner, non-static class, so each FontInfo is created through an enclosing
	 * GetFontTTFSingleInstance.
	 */
	public class FontInfo {
		public String showName;
		public String url = null;
		public String dir;
		public String downloadFileName;
		public boolean isDownloading = false;

		public FontInfo() {

		}

		public FontInfo(String showName, String url, String dir,
				String downloadFileName) {
			this.showName = showName;
			this.url = url;
			this.downloadFileName = downloadFileName;
			this.dir = dir;
		}

		/**
		 * For example, folder ".../Font/official_ttf" and name "柳体.ttf" give
		 * ".../Font/official_ttf/柳体.ttf". MTTTFUtils uses this path for its presence and in-use
		 * checks.
		 */
		public String getFontAbsolutePath() {
			String localPath = dir + File.separator + downloadFileName;
			return localPath;
		}
	}
}
