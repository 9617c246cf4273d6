/*
 * Snapshots one file or directory path into display-ready fields for a file list: name, pinyin
 * forms and an index letter, type, icon resource, and modified time and size both as numbers and
 * as text. All values are computed once in the constructor from a File, so the object does not
 * follow later changes on disk. The equals method compares every stored field one by one.
 */
package ak.im.module;

import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.utils.DateUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.PinyinUtil;
import ak.im.utils.ResourceUtils;

import java.io.File;

public class FileInfo {
    private String absPath;
    private String parentabsPath;
    private String name;
    private int    imageResID;
    private long   longSize;
    private long   longTime;
    private String nameFirstChar = null;
    /**
     * Index letter A to Z for grouping the list, or "#" when the name's pinyin does not start with
     * a Latin letter.
     */
    private String sortLetters   = null;
    private String namepy;
    private String strTime;
    private String strSize;
    private boolean isDir;
    private String type;

    public FileInfo(String filePath) {
        this.absPath = filePath;
        File file = new File(absPath);

        this.parentabsPath = file.getParent();
        this.name = file.getName();
        this.namepy = PinyinUtil.getPingYin(this.name);
        this.nameFirstChar = PinyinUtil.getPinYinHeadChar(this.name);
        this.sortLetters = "#";
        // Only the first pinyin character decides: pinyin "wendang.txt" gives "W", while "3d.txt"
        // keeps "#".
        if (this.namepy != null && !this.namepy.isEmpty() && !"".equals(this.namepy.trim())) {
            String firstWord = namepy.substring(0, 1).toUpperCase();
            if (firstWord.matches("[A-Z]")) {
                this.sortLetters = firstWord.toUpperCase();
            }
        }

        this.isDir = file.isDirectory();
        this.type = FileUtil.getFileType(this.name, this.isDir);

        this.longTime = file.lastModified();
        // File.lastModified gives 0 for a path that does not exist, which then formats as the
        // epoch start.
        this.strTime = DateUtils.getDate(this.longTime, "yyyy-MM-dd HH:mm:ss");

        // Files show their byte length as readable text; directories keep size 0 and show the
        // count from FileUtil.getDirs followed by a localized suffix.
        if (!isDir) {
            this.longSize = file.length();
            this.strSize = FileUtil.longSizeToStr(this.longSize);
        }else{
            this.longSize = 0;
            this.strSize = FileUtil.getDirs(absPath)+ ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.file_count_ex);
        }

        this.imageResID = FileUtil.getImageResId(this.type);
    }

    /**
     * Its parameter is FileInfo, so it overloads Object.equals and is chosen only when the
     * argument's static type is FileInfo; a null argument gives false.
     */
    public boolean equals(FileInfo info){
        if(info == null)return false;
        return this.getAbsPath().equals(info.getAbsPath())
                && this.getImageResID() == info.getImageResID()
                && this.getLongSize() == info.getLongSize()
                && this.getLongTime() == info.getLongTime()
                && this.getName().equals(info.getName())
                && this.getNameFirstChar().equals(info.getNameFirstChar())
                && this.getNamepy().equals(info.getNamepy())
                && this.getParentabsPath().equals(info.getParentabsPath())
                && this.getSortLetters().equals(info.getSortLetters())
                && this.getStrSize().equals(info.getStrSize())
                && this.getStrTime().equals(info.getStrTime())
                && this.getType().equals(info.getType());
    }

    public String getAbsPath() {
        return absPath;
    }

    public int getImageResID() {
        return imageResID;
    }

    public long getLongSize() {
        return longSize;
    }

    public long getLongTime() {
        return longTime;
    }

    public String getName() {
        return name;
    }

    public String getNameFirstChar() {
        return nameFirstChar;
    }

    public String getNamepy() {
        return namepy;
    }

    public String getParentabsPath() {
        return parentabsPath;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public String getStrSize() {
        return strSize;
    }

    public String getStrTime() {
        return strTime;
    }

    public String getType() {
        return type;
    }

    public boolean isDir() {
        return isDir;
    }
}
