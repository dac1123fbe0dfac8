/*
 * Prepares an update image for frame-by-frame upload. initUpdata searches a fixed series of
 * storage folders for a .bin file whose name contains the given prefix, reads it whole into a hex
 * string, pads it with FF bytes to a multiple of 256 bytes and counts the frames. getZhenData then
 * hands out one 256-byte frame at a time by 1-based index, and getBaifenData turns that index into
 * a progress percentage. All three share the singleton's frame count and hex buffer, so initUpdata
 * must run first, and each new call replaces the previous image.
 */
package com.ys.springboard.stand5inch;

import android.text.TextUtils;
import android.util.Log;

import com.ys.springboard.TcnUtility;
import com.ys.springboard.vend.TcnLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class DriveUpgradeStand {
    private static DriveUpgradeStand m_Instance = null;
    private static final String TAG = "DriveUpgradeStand";
    /**
     * Drive and slave images are told apart only by which of these fragments appears in the .bin
     * file name.
     */
    public static final String UPDATA_FILE_CONTAIN = "ys_updata_drive";
    public static final String UPDATA_FILE_CONTAIN_SLAVE1 = "ys_updata_slave1";
    public static final String UPDATA_FILE_CONTAIN_SLAVE2 = "ys_updata_slave2";
    public static final String UPDATA_FILE_CONTAIN_SLAVE3 = "ys_updata_slave3";
    public static final String UPDATA_FILE_CONTAIN_SLAVE4 = "ys_updata_slave4";
    /**
     * Frame count and padded hex image written by initUpdata and read by the getters; volatile so
     * another thread sees the newly assigned values.
     */
    private volatile int iTotalCount = 0;
    private volatile StringBuffer textHexSend = null;

    public static synchronized DriveUpgradeStand getInstance() {
        if (null == m_Instance) {
            m_Instance = new DriveUpgradeStand();
        }
        return m_Instance;
    }

    public void initUpdata(String driveFilePrefix) {
        // An earlier file's frames are dropped first, so a missing file leaves no frames to send.
        iTotalCount = 0;
        textHexSend = null;
        //1、寻找更新文件；
        String filePathAndName = getUpdateFile(driveFilePrefix);
        TcnLog.getInstance().LoggerDebug(TAG, "initUpdata filePathAndName " + filePathAndName + " driveFilePrefix: " + driveFilePrefix);
        if (TextUtils.isEmpty(filePathAndName)) {
            return;
        }

        //2、读取更新文件；
        textHexSend = readFile(filePathAndName);
        if (TextUtils.isEmpty(textHexSend)) {
            return;
        }

        //3、更新数据区；
        iTotalCount = textHexSend.length() / 2 / 256; //算出正常完整的多少个帧;
        int iZhenYu = textHexSend.length() / 2 % 256;
        if (iZhenYu > 0) {
            iTotalCount++; //大于0时表示最后一个是不足一帧的;
            for (int i = 0; i < 256 - iZhenYu; i++) {
                textHexSend.append("FF"); //填充最后一帧的不足部分字节，加FF;
            }
        }

        TcnLog.getInstance().LoggerDebug(TAG, "initUpdata iTotalCount " + iTotalCount + " iZhenYu: " + iZhenYu + " textHexSend length: " + textHexSend.length() + " textHexSend: " + textHexSend);
    }

    public int getTotalCount() {
        return iTotalCount;
    }

    /**
     * @param index 第几帧;
     * @return 某一帧(256个字节,固定写死)的16进制字符串;
     */
    public String getZhenData(int index) {
        String strRet = null;
        if (TextUtils.isEmpty(textHexSend)) {
            return strRet;
        }

        int zhenLengthEvery = 256 * 2; //每帧固定256个字节,程序中是FF组成的16进制字符串,故需要*2个长度;
        // An index whose frame would end past the buffer gets null, e.g. index 4 on a 3-frame
        // image, since 1536 < 2048.
        if (textHexSend.length() < index * zhenLengthEvery) {
            return strRet;
        }

        // Frame numbers start at 1, so frame 1 spans hex characters 0 to 511 and frame 3 spans
        // 1024 to 1535. The padding in initUpdata keeps the last frame full length.
        strRet = textHexSend.substring((index - 1) * zhenLengthEvery, index * zhenLengthEvery);
        TcnLog.getInstance().LoggerInfo(TAG, "getZhenData index: " + index + " strRet: " + strRet);
        return strRet;
    }

    /**
     * @param index 第几帧;
     * @return 百分数,用于更新百分占比, xx%;
     */
    public int getBaifenData(int index) {
        int iRet = 0;
        // The result truncates toward zero, e.g. frame 1 of 3 gives 33 and frame 3 of 3 gives 100.
        // It needs initUpdata to have set a non-zero frame count.
        iRet = (int) (index * 1.0 / iTotalCount * 100.0);
        return iRet;
    }

    //寻找更新文件
    private String getUpdateFile(String folderPath, String containFileName) {
        // Returns the absolute path of the first matching file in listFiles order, or null when an
        // argument is empty, the folder is absent or not a directory, or listing fails.
        String filePathAndName = null;
        if (TextUtils.isEmpty(folderPath)) {
            return filePathAndName;
        }
        if (TextUtils.isEmpty(containFileName)) {
            return filePathAndName;
        }

        File folder = new File(folderPath);
        TcnLog.getInstance().LoggerDebug(TAG, "getUpdateFile ........ folderPath " + folderPath + " containFileName: " + containFileName + " exists: " + folder.exists() + " isDirectory: " + folder.isDirectory());
        if (folder.exists() && folder.isDirectory()) {
            //存在文件夹;
            File[] files = folder.listFiles();
            if (null == files) {
                TcnLog.getInstance().LoggerError(TAG, "getUpdateFile ....... files is null");
                return filePathAndName;
            }
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isHidden()) {
                    continue;
                }

                //过滤非文件
                if (file.getName().equals("LOST.DIR")) {
                    continue;
                }
                if (!file.isFile())
                    continue;

                if (!file.getName().contains(".")) {
                    continue;
                }

                // The extension runs from the last dot, so a name ending in .BIN matches after
                // lowercasing, while the prefix may appear anywhere in the name.
                int lastIndex = file.getName().lastIndexOf(".");
                String endName = file.getName().substring(lastIndex);//lastIndex索引位置包括在内
                if (TextUtils.isEmpty(endName)) {
                    continue;
                }

                endName = endName.toLowerCase();
                if (file.getName().contains(containFileName) && endName.endsWith(".bin")) {
                    filePathAndName = file.getAbsolutePath();
                    return filePathAndName;
                }
            }
            return filePathAndName;
        }
        return filePathAndName;
    }

    //寻找更新文件
    private String getUpdateFile(String containFileName) {
        //1、寻找更新文件；
        String filePathAndName = null;

        //上扣
        String folderPath = "/mnt/usb_storage";
        // Folders are tried in a fixed order and the first hit wins, so a matching file at an
        // earlier USB location hides one on a later storage path.
        filePathAndName = getUpdateFile(folderPath, containFileName);
        if (!TextUtils.isEmpty(filePathAndName)) {
            return filePathAndName;
        }

        //下扣
        folderPath = "/mnt/usb_storage/USB_DISK1/udisk0";
        filePathAndName = getUpdateFile(folderPath, containFileName);
        if (!TextUtils.isEmpty(filePathAndName)) {
            return filePathAndName;
        }

        //真外置Udisk1
        folderPath = TcnUtility.getExternalMountPath();
        if (!TextUtils.isEmpty(folderPath)) {
            // A mount path under /storage/emulated is replaced by null, so this step returns null
            // and the search moves on.
            if (folderPath.startsWith("/storage/emulated")) {
                folderPath = null;
            }
        }
        filePathAndName = getUpdateFile(folderPath, containFileName);
        TcnLog.getInstance().LoggerDebug(TAG, "getUpdateFile folderPath " + folderPath + " filePathAndName: " + filePathAndName);
        if (!TextUtils.isEmpty(filePathAndName)) {
            return filePathAndName;
        }

        //假外置Udisk1
        folderPath = TcnUtility.getExternalStorageDirectory();
        filePathAndName = getUpdateFile(folderPath, containFileName);
        if (!TextUtils.isEmpty(filePathAndName)) {
            return filePathAndName;
        }

        //自定义路径
        if (TextUtils.isEmpty(filePathAndName)) {
            // Last resort is the TcnFolder subfolder of external storage; if nothing matches here,
            // null comes back and initUpdata stops with no frames.
            folderPath = TcnUtility.getExternalStorageDirectory() + "/TcnFolder";
            filePathAndName = getUpdateFile(folderPath, containFileName);
        }
        return filePathAndName;
    }

    //读取文件
    private StringBuffer readFile(String mfile) {
        // Returns null when the path is missing or is a directory, and an empty buffer when
        // opening or reading throws; initUpdata treats both as no image.
        TcnLog.getInstance().LoggerDebug(TAG, "readFile mfile " + mfile);
        // 读取文件的源
        InputStream inputStream = null;
        DataInputStream read = null;
        String hexData = null;
        StringBuffer sb = new StringBuffer();
        File file = new File(mfile);
        if (file == null || !file.exists() || file.isDirectory()) {
            Log.e("file", "readFile return.");
            return null;
        }

        BufferedReader bf = null;
        try {
            inputStream = new FileInputStream(new File(mfile));//mfile是你要读的文件;
            // The buffer is sized from available() and filled by one read, and every byte in it
            // becomes hex, so this size fixes the hex length.
            int iSize = inputStream.available();
            TcnLog.getInstance().LoggerDebug(TAG, "readFile iSize " + iSize);
            byte[] bytesTo = new byte[iSize]; //定义一个缓冲区,必须大于读取的字节数===总字节数
            read = new DataInputStream(inputStream);
            read.read(bytesTo); //读取数据,全部读出来

            read.close();
            hexData = TcnUtility.bytesToHexString(bytesTo);
            TcnLog.getInstance().LoggerDebug(TAG, "readFile hexData length " + hexData.length());
            sb.append(hexData);
        } catch (FileNotFoundException e) {
            // 文件没有找到异常
            e.printStackTrace();
            Log.e("file", "readFile FileNotFoundException e: " + e);
        } catch (IOException e) {
            //IO异常
            e.printStackTrace();
            Log.e("file", "readFile IOException e: " + e);
        } finally {
            //无论如何都需要执行的代码
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb;
    }
}
