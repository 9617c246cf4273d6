/*
 * Creates and extracts archives: zip files are written with Apache's ZipOutputStream from a
 * directory tree or a list of paths, zip files are extracted with zip4j or the JDK ZipInputStream,
 * and rar files with Junrar. The password-aware zip4j extraction also reports progress on the
 * event bus from a helper thread. Several entry points turn any failure into an IOException
 * carrying only the message, while zipFile reports failure as false.
 */
package ak.im.utils;

import android.text.TextUtils;

import app.event.ZipProgressEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;

import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import com.github.junrar.Junrar;

public class ZipUtil {

    /**
     * When true, writeByApacheZipOutputStream drops the last directory of each base so entries
     * keep their top folder name; nothing in this class sets it.
     */
    private static boolean stripTopDirectory = false;
    private static String logTag = "ZipControl";

    private static void addToZip(ZipOutputStream zipOutputStream, BufferedOutputStream bufferedOutputStream, File file, String path) throws IOException {
        // Collapses repeated slashes so the later textual replace of the base path matches the
        // absolute path.
        String ipath = file.getAbsolutePath().replaceAll("////", "/").replaceAll("//", "/");
        if (file.isDirectory()) {
            ipath = ipath.replaceAll("/$", "") + "/";
        }
        // The entry name is the absolute path with the base removed by plain text replace, e.g.
        // /sd/docs/a.txt with base /sd/ gives docs/a.txt; the trailing slash is dropped here and
        // added back only for directory entries.
        ipath = ipath.replace(path, "").replaceAll("/$", "");
        if (file.isDirectory()) {
            // The base directory itself maps to an empty name and gets no entry of its own.
            if (!"".equals(ipath)) {
                zipOutputStream.putNextEntry(new ZipEntry(ipath + "/"));
            }
            File[] files = file.listFiles();
            for (int f = 0; f < files.length; f++) {
                addToZip(zipOutputStream, bufferedOutputStream, files[f], path);
            }
        } else {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            try {
                zipOutputStream.putNextEntry(new ZipEntry(ipath));
                byte[] by = new byte[1024];
                int letti = bufferedInputStream.read(by);
                while (letti != -1) {
                    // Data goes through the buffered wrapper around the zip stream, and the flush
                    // below pushes it into the current entry before the next putNextEntry starts
                    // another one.
                    bufferedOutputStream.write(by, 0, letti);
                    letti = bufferedInputStream.read(by);
                }
                bufferedOutputStream.flush();
            } finally {
                bufferedInputStream.close();
            }
        }
    }

    /**
     * Recursively collects absolute paths of regular files only, so empty directories produce no
     * entries in zipDirectory.
     */
    private static ArrayList listFilePaths(File fl) {

        File[] files = fl.listFiles();
        ArrayList ret = new ArrayList();
        for (File f : files) {
            if (f.isFile()) {
                ret.add(f.getAbsolutePath());
                continue;
            }
            ret.addAll(listFilePaths(f));
        }
        return ret;
    }

    /**
     * 压缩文件夹下的所有文件和文件夹
     */
    private static void zipDirectory(File dir, String zipFileName) {
        try {
            ArrayList filelist = listFilePaths(dir) ;
            FileOutputStream f = new FileOutputStream(zipFileName) ;
            try {
                ZipOutputStream  out = new ZipOutputStream(f) ;
                try {
                    Iterator it = filelist.iterator() ;
                    while( it.hasNext() ) {
                        String fn = (String) it.next() ;
                        // Entry names are relative to dir: the absolute dir path plus one
                        // separator is cut off, so /sd/x/a/b.txt under /sd/x becomes a/b.txt.
                        ZipEntry zipEntry = new ZipEntry( fn.substring(dir.getAbsolutePath().length()+1, fn.length() ) );
                        out.putNextEntry( zipEntry );
                        FileInputStream in = new FileInputStream( fn ) ;
                        try {
                            int len ;
                            byte[] by = new byte[1024] ;
                            while( (len = in.read(by)) > 0 )
                                out.write(by, 0, len);
                            out.closeEntry();
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                f.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown unchecked so zipFile can catch it and return false.
            throw new RuntimeException(e);
        }

    }

    public static String getZipFileName(String realFilename) {
        // Builds the global cache path, the given name and ".zip", e.g. report becomes report.zip
        // in that directory, before FileUtil derives the returned name from it.
        String rst = FileUtil.getGlobalCachePath() + realFilename+".zip";
        return FileUtil.generateAFileWithoutRepeatName(rst);
    }
    /**
     * Every entry must resolve under the destination before anything is created; directory entries
     * are then created and returned. The separator is appended so "/out2/f" does not pass as inside
     * "/out".
     */
    public static File newFile(File destinationDir, java.util.zip.ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        // Canonical paths resolve ".." segments and symlinks, so an entry such as ../x is judged
        // by where it really lands.
        String destFilePath = destFile.getCanonicalPath();

        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        if (zipEntry.isDirectory()) {
            destFile.mkdirs();
            return destFile;
        }
        FileUtil.createNewFile(destFile);
        return destFile;
    }

    /**
     * rar解压
     */
    public static void unRarFile(String rarzFilePath, String unzFolderPath) throws IOException {
        try {
            // The destination directory is created first if missing; any failure, including from
            // Junrar, becomes an IOException with only the original message.
            if (!FileUtil.isFileExist(unzFolderPath)) {
                Log.i(logTag, "folder not exists, create it.");
                FileUtil.createDir(new File(unzFolderPath));
            }
            Junrar.extract(rarzFilePath, unzFolderPath);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * zip解压
     */
    public static void unZipFile(String zipFilePath, String unzFolderPath) throws IOException {
        try {
            // Vault files are copied to a temporary plain file first; if the copy yields null the
            // original path is used as is.
            if(FileUtil.isVaultPath(zipFilePath)){
                File tmpZipF = FileUtil.copyVaultFileToTemp(zipFilePath);
                if(tmpZipF!=null)
                    zipFilePath = tmpZipF.getAbsolutePath();
            }

            ZipFile zipfile = new ZipFile(zipFilePath);
            // Entry names are decoded as UTF-8 here, whereas the password overload uses GBK.
            zipfile.setFileNameCharset("utf-8");
            zipfile.extractAll(unzFolderPath);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 用 ZipInputStream 解压到指定目录
     */
    @Deprecated
    public static void unzipArchive(String zipFilePath, String unzFolderPath)throws IOException {
        byte[] buffer = new byte[1024];
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath));
        try {
            java.util.zip.ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                // Each entry passes through newFile, which rejects names resolving outside the
                // target directory before any data is written.
                File newFile = newFile(new File(unzFolderPath), zipEntry);
                if (zipEntry.isDirectory()) {
                    zipEntry = zis.getNextEntry();
                    continue;
                } else {
                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                        int len;
                        // Reading from the ZipInputStream stops at the end of the current entry,
                        // so each file receives only its own bytes.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        fos.close();
                    }
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } finally {
            zis.close();
        }
    }

    public static void writeByApacheZipOutputStream(List<String> path, String toPath, String comment) throws IOException {
        File fileToZip = null;
        // fos is closed in finally even if zipping fails; closing bos on success closes the zip
        // stream chain, which writes the archive's closing records first.
        FileOutputStream fos = new FileOutputStream(toPath);
        try {
            CheckedOutputStream cos = new CheckedOutputStream(fos, new CRC32());
            ZipOutputStream zos = new ZipOutputStream(cos);
            // Names are stored as GBK, the same charset the password overload of unZipFile reads
            // with.
            zos.setEncoding("GBK"); // 设置文件名编码方式
            BufferedOutputStream bos = new BufferedOutputStream(zos);
            zos.setComment(comment);
            zos.setMethod(ZipOutputStream.DEFLATED); // 设置压缩方法
            zos.setLevel(Deflater.BEST_COMPRESSION); // 设置最高压缩级别
            for (String pa : path) {
                fileToZip = new File(pa);
                if (!fileToZip.exists()) {
                    // One missing path aborts the whole call with FileNotFoundException before
                    // anything for that path is added.
                    throw new FileNotFoundException("File must exist " + pa);
                }
                pa = pa.replaceAll("////", "/");
                String path2 = "";
                // For a file the base is its parent directory with a trailing slash, for a
                // directory the directory itself with one, so a file is stored by its name and a
                // directory's contents relative to it.
                if (fileToZip.isFile()) {
                    path2 = pa.substring(0, pa.lastIndexOf("/") + 1);
                } else {
                    path2 = pa.replaceAll("/$", "") + "/";
                }
                // Stripping only happens when the base has a slash before its trailing one, e.g.
                // /a/ becomes /, while a/ is left alone.
                if (path2.indexOf("/") != path2.length() - 1 && stripTopDirectory == true) {
                    path2 = path2.replaceAll("[^/]+/$", "");
                }
                addToZip(zos, bos, fileToZip, path2);
            }
            bos.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Returns false when zipping throws any RuntimeException, including the wrapped IOException
     * from zipDirectory; a plain file as filePath has no listing and also ends in false.
     */
    public static boolean zipFile(String filePath, String zipPath) {

        File inputFile = new File(filePath);
        try {
            zipDirectory(inputFile, zipPath);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * An encrypted archive with an empty password fails with "need password". Extraction runs on
     * the calling thread while a helper thread posts ZipProgressEvent every 50 ms until 100%, or
     * -1 if interrupted or the extraction fails.
     */
    public static void unZipFile(String zipFilePath, String unzFolderPath, String passWord) throws IOException {
        try {
            ZipFile zipfile = new ZipFile(zipFilePath);
            zipfile.setFileNameCharset("GBK");
            if (zipfile.isEncrypted()) {
                if (TextUtils.isEmpty(passWord)) {
                    throw new IOException("need password");
                }
                zipfile.setPassword(passWord);
            }
            final ProgressMonitor monitor = zipfile.getProgressMonitor();
            final String fileName = zipfile.getFile().getName() + "";
            final String fileSize = DateUtils.generateFileSize(zipfile.getFile().length());
            // Two flags tell the progress thread how extraction ended: ended is set in finally on
            // any outcome, done only after extractAll returns normally.
            final AtomicBoolean extractionEnded = new AtomicBoolean(false);
            final AtomicBoolean extractionDone = new AtomicBoolean(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int percent = 0;
                    try {
                        // Each pass sleeps first, so the first event comes about 50 ms after
                        // start, and the loop stops right after posting 100 or -1.
                        do {
                            Thread.sleep(50);
                            // zip4j resets the monitor to 0 when it ends, so the end is read
                            // from the flags.
                            boolean ended = extractionEnded.get();
                            percent = ended ? (extractionDone.get() ? 100 : -1) : monitor.getPercentDone();
                            EventBusUtils.sendEvent(new ZipProgressEvent(percent, fileName, fileSize));
                        } while (percent >= 0 && percent < 100);
                    } catch (InterruptedException e) {
                        EventBusUtils.sendEvent(new ZipProgressEvent(-1, fileName, fileSize));
                        e.printStackTrace();
                    }
                }
            }).start();
            try {
                // Extraction blocks the calling thread while the helper thread keeps polling the
                // monitor.
                zipfile.extractAll(unzFolderPath);
                extractionDone.set(true);
            } finally {
                extractionEnded.set(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including the "need password" case, is rethrown as an IOException with
            // just the message.
            throw new IOException(e.getMessage());
        }
    }

}
