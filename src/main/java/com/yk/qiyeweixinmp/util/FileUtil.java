/*
 * Saves uploaded multipart files under a dated upload folder and returns an attachment bean with
 * the web path for each one. It also keeps small UTF-8 text files in a conf folder under the
 * working directory. saveFile takes the base of each client file name, adds a millisecond
 * timestamp in front, and passes the bytes to uploadFile, which creates the folder and writes
 * them. writeToFile reads the old contents through readFile before it overwrites the file, so the
 * caller gets the old text and the new text is stored on disk.
 */
package com.yk.qiyeweixinmp.util;

import com.yk.qiyeweixinmp.bean.AttaBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class FileUtil {

    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Empty parts are skipped, so the list can be shorter than the array. The first IOException
     * stops the loop as an UncheckedIOException, and files written before it stay on disk.
     */
    public static List<AttaBean> saveFile(MultipartFile[] files, String strParent) {
        List<AttaBean> atta = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (MultipartFile multipartFile : files) {
            if (!multipartFile.isEmpty()) {
                try {
                    byte[] fileBytes = multipartFile.getBytes();
                    // The timestamp prefix keeps two uploads with the same original name apart
                    // unless they arrive in the same millisecond.
                    String fileName = System.currentTimeMillis() + "_" + baseName(multipartFile.getOriginalFilename());
                    File file = new File(System.getProperty("user.dir"));
                    String strParentDirectory = file.getParent();
                    // The value "yes" makes the parent of the working directory the root; any
                    // other value is used as the root itself. strParent must not be null, or
                    // equals throws.
                    if (!strParent.equals("yes")) {
                        strParentDirectory = strParent;
                    }
                    String filePath = strParentDirectory + "/GLY_AD/webapps/gly/upload2" + File.separator + sdf.format(new Date()) + File.separator;
                    // This relative URL follows the disk layout below webapps/gly and always uses
                    // forward slashes.
                    String path = "/upload2/" + sdf.format(new Date()) + "/" + fileName;
                    // 上传文件
                    FileUtil.uploadFile(fileBytes, filePath, fileName);
                    AttaBean attaBean = new AttaBean();
                    attaBean.setId("0");
                    attaBean.setType("ADD");
                    attaBean.setUrl(path);
                    atta.add(attaBean);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return atta;
    }

    /**
     * Keeps the text after the last slash or backslash, so "C:\\x\\a.png" gives "a.png". With no
     * separator, idx is -1 and the whole name is returned.
     */
    private static String baseName(String name) {
        if (name == null) {
            return null;
        }
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(idx + 1);
    }

    /**
     * filePath must end with a separator, because fileName is appended to it directly.
     */
    public static void uploadFile(byte[] file, String filePath, String fileName) throws IOException {
        File targetFile = new File(filePath);
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(filePath + fileName);
        out.write(file);
        out.flush();
        out.close();
    }


    public static StringBuffer writeToFile(String fileName, String s) {
        StringBuffer strSb = new StringBuffer();
        try {
            String dir = System.getProperty("user.dir") + "/conf/";
            File file = new File(dir);
            //如果文件夹不存在则创建
            if (!file.exists()) {
                file.mkdirs();
            } else {
                // Old contents are read only when the folder already existed, since a new folder
                // cannot hold the file yet.
                strSb = readFile(fileName, false);
            }
            file = new File(String.format("%s/%s.%s", dir, fileName, "txt"));
            file.createNewFile();
            if (file.exists()) {
                // FileOutputStream truncates any existing file, so s replaces the old text instead
                // of adding to it.
                OutputStream out = new FileOutputStream(file);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
                bw.write(s);
                bw.flush();
                bw.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Holds the text that was in the file before this write, or is empty if there was none.
        return strSb;
    }

    public static StringBuffer readFile(String fileName, boolean isDelete) throws IOException {
        String path = System.getProperty("user.dir") + "/conf/" + fileName + ".txt";
        File file = new File(path);
        StringBuffer strSb = new StringBuffer();
        if (file.exists()) {
            InputStreamReader inStrR = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(inStrR);
            String line = br.readLine();
            while (line != null) {
                // Every line gets CRLF, the last one included, so "a\nb" reads back as
                // "a\r\nb\r\n".
                strSb.append(line).append("\r\n");
                line = br.readLine();
            }
            inStrR.close();
            // The file is deleted only after its reader is closed, and only when it existed.
            if (isDelete) {
                file.delete();
            }
        }
        return strSb;
    }
}
