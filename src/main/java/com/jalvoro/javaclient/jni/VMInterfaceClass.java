/*
 * Loads the native library once per JVM, keeping a single static flag so repeat calls skip the
 * work, and declares the native methods that the library must supply. loadLibrary asks
 * resolveLibraryPath for a versioned file in the library directory, and that method extracts the
 * file first when no usable copy is already there. loadLibraryFromPath skips path resolution and
 * loads a file the caller names. A native method called before a successful load throws
 * UnsatisfiedLinkError.
 */
package com.jalvoro.javaclient.jni;

import com.obterel.javaclient.VMData;
import com.obterel.javaclient.VMDataStruct;
import com.obterel.javaclient.Dialogs;
import com.obterel.javaclient.AppContext;

import java.io.File;
import java.util.List;

public class VMInterfaceClass {

    /**
     * Shared by both loaders and set only after System.load returns; once true, later calls return
     * true without loading again.
     */
    static boolean loaded=false;

    private static String libName = "iMediaLib";
    private static String libName64 = libName + "64";
    private static String libVersionName = "iMediaLib_V2.9";
    private static String libVersionName64 = libVersionName + "_64";
    
    /**
     * Builds the target path even when extraction fails, so the caller learns of a missing file
     * only when System.load fails.
     */
    private static String resolveLibraryPath(String libPath) {
        String chosenLibName = libName;
        String chosenVersionName = libVersionName;
        if (Dialogs.is64BitJvm()) {
            chosenLibName = libName64;
            chosenVersionName = libVersionName64;
        }
        // mapLibraryName adds the platform prefix and suffix, e.g. "iMediaLib_V2.9_64" becomes
        // "libiMediaLib_V2.9_64.so" on Linux or "iMediaLib_V2.9_64.dll" on Windows.
        final String libFileName = System.mapLibraryName(chosenLibName);
        final String versionFileName = System.mapLibraryName(chosenVersionName);
        String useDir = "";
        boolean result = false;
        
        AppContext.getInstance().getLogger().info("User home:"+System.getProperty("user.home"));
        AppContext.getInstance().getLogger().info("User dir:"+System.getProperty("user.dir"));
        useDir = Dialogs.getLibraryDir();

        // The directory and file name are joined with no separator, so the directory string must
        // already end with one.
        String libVersion = useDir + versionFileName;
        File lib = new File (libVersion);
        // Reuse an already extracted library if it looks complete
        if (lib.exists() && lib.canRead() && (lib.length() > 1000)) {
            return libVersion;
        }
        // With a null libPath the library comes from the application's own /jni/ resources;
        // otherwise it is taken from the archive at libPath.
        if (libPath == null) {
            result = Dialogs.extractResource("/jni/"+libFileName, libVersion);
        } else {
            result = Dialogs.extractFromArchive(libPath, "jni/"+libFileName, libVersion);
        }
        AppContext.getInstance().getLogger().info("Extact result:"+result);
        return libVersion;
    }

    public static boolean loadLibrary(String libPath) {
        if(loaded)
            return true;

        try {
            String versionedLibrary = resolveLibraryPath(libPath);

            AppContext.getInstance().getLogger().info("Load library "+versionedLibrary);

            System.load(versionedLibrary);
            loaded = true;
        } catch (UnsatisfiedLinkError | Exception e) {
            return loaded;
        }
        return loaded;
    }


    public static boolean loadLibraryFromPath(String filepath){
        if(loaded){
            return true;
        }

        try {
            AppContext.getInstance().getLogger().info("Load library "+filepath);

            System.load( filepath );
            loaded = true;
        } catch(UnsatisfiedLinkError e) {
            System.out.println(e);
        } catch(Exception e) {
            System.out.println(e);
        }
        return loaded;
    }

    public native void reset();
    public native int isAllowDriveAccess(String userPasswdStr);
    public native int getVMNameList(int index, List listdata);
    public native int createVM(VMData vmdata);
    public native void releaseVM(int vmid);
    public native void changeFileId(int vmid, int id);
    public native int readSectorData(int vmid, int index, int secnum, VMDataStruct datastruct);
    public native void writeSectorData(int vmid, byte[] secdata, int datalen, int flag);
    public native void writeSectorParam(int vmid, int param, int paramflag);
    public native boolean needWriteBack(int vmid);
    public native int usbSmartCardCmd(VMDataStruct datastruct);
    public native void sendUSBPing(byte[] dataptr, int dataLen, int fromID);
    public native int lockUSBVNC(String path, int ID);
    public native int reOpenUSBVNC(int handle);
    public native int releaseUSBVNC(int handle);
    public native int writeUSBPacket(int handle, byte[] content, int size );
    public native int readUSBPacket( int handle, byte[] content);
    public native int initUSBService();
    public native int getUSBServiceList(int[] ids, String[] name);
    public native int openUSBSevice(int id, int interfaceNum);
    public native int closeUSBSevice(int id);
    public native int freeUSBService();

  public byte[] buffer = new byte[4096];
}
