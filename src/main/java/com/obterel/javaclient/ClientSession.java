package com.obterel.javaclient;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.jalvoro.javaclient.jni.VMInterfaceClass;
import com.obterel.javaclient.product.remoteview.KNProductImp;

/**
 * One remote view of a logged-in device: its window, renderer, control panel, on-screen GUI
 * layer and video product, and the handler of every command the control panel fires. Command 1
 * sends a named command to the device as text.
 */
public class ClientSession implements ActionListener, MessageSender {
    final DeviceLink link;
    final String name;
    final boolean exitOnClose;
    final DeviceStatus deviceStatus = new DeviceStatus();
    MainWindow mainWindow;
    Renderer renderer;
    KNProductImp product;
    ControlToolbar toolbar;
    RenderPanel renderPanel;
    boolean open;
    /** Runs on the event thread after the view closed because the device dropped the link. */
    Runnable onLinkLost;
    volatile boolean soundOn;
    volatile AudioPlayerThread player;
    VMInterfaceClass vm;
    /** The mounted image's drive in the native media library, -1 when none is mounted. */
    volatile int vmId = -1;

    public ClientSession(DeviceLink link, String name, boolean exitOnClose) {
        this.link = link;
        this.name = name;
        this.exitOnClose = exitOnClose;
    }

    /** Builds the window and starts the video; runs its Swing part on the event thread. */
    public void open() {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(this::open);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }
        ClientManager.setCurrentSession(this);
        renderer = new Renderer(this);
        mainWindow = new MainWindow(this);
        product = new KNProductImp(this);
        renderPanel = new RenderPanel(0, this);
        renderPanel.setSender(this);
        mainWindow.build();
        open = true;
        product.start();
    }

    public boolean isOpen() {
        return open;
    }

    /** Stops the video and closes the window; the link stays logged in. */
    public void close() {
        if (!open)
            return;
        open = false;
        if (soundOn)
            toggleSound();
        if (vmId >= 0)
            unmountImage();
        product.stop();
        toolbar.dropPanel();
        mainWindow.dispose();
        if (ClientManager.getCurrentSession() == this)
            ClientManager.setCurrentSession(null);
        if (exitOnClose) {
            link.close();
            Dialogs.exitApplication(0);
        }
    }

    public void onReaderEnded() {
        if (open && !link.isOpen())
            SwingUtilities.invokeLater(() -> {
                if (!open)
                    return;
                close();
                if (onLinkLost != null)
                    onLinkLost.run();
            });
    }

    public MainWindow getMainWindow() {
        return mainWindow;
    }

    public DeviceLink getProtocol() {
        return link;
    }

    public DeviceLink getDeviceInfo() {
        return link;
    }

    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    public ControlToolbar getToolbar() {
        return toolbar;
    }

    public KNProductImp getProduct() {
        return product;
    }

    public String getName() {
        return name;
    }

    /** Custom zoom levels need device function 3. */
    public boolean isZoomLimited() {
        return !link.hasFunction(3);
    }

    /** The single cursor needs device function 2017. */
    public boolean isSingleCursorHidden() {
        return !link.hasFunction(2017);
    }

    /** Whether the on-screen GUI layer is shown over the view. */
    public boolean isAgentDisplay() {
        return renderPanel != null && renderPanel.isVisible();
    }

    public void setOverlayVisible(boolean visible) {
        mainWindow.setOverlayVisible(visible);
    }

    public Renderer getDisplay() {
        return renderer;
    }

    public PaintablePanel getCanvas() {
        return renderer.getPanel();
    }

    public void addEditMouseListener(MouseListener listener) {
        renderer.getPanel().addMouseListener(listener);
    }

    /** Sends the on-screen GUI's edited text: command 2, the control id, then the text bytes. */
    public void sendEditText(boolean commit, int controlId, byte[] text, int length) {
        byte[] data = new byte[length + 1];
        data[0] = (byte) controlId;
        System.arraycopy(text, 0, data, 1, length);
        link.sendCommand(2, data);
    }

    /** Puts UTF-16 code units in the device's order, low byte first. */
    public void convertUnicode(byte[] data, int offset, int length) {
        for (int i = offset; i + 1 < offset + length; i += 2) {
            byte b = data[i];
            data[i] = data[i + 1];
            data[i + 1] = b;
        }
    }

    /**
     * Kind 5 messages: 1 device status (gray, virtual media support, mounted), 2 outlets (count,
     * status each, names), 3 cable length, 4 audio (two zero bytes, then 16-bit stereo big-endian
     * PCM) to the player, 5 audio format (rate, 4 bytes) opens the player while the sound is on,
     * 6 on-screen GUI draw command (20 fields of 4 bytes, then its data), executed on the event
     * thread and its rectangle repainted, 7 virtual media sector request.
     */
    public void handleDeviceMessage(int subtype, byte[] data) {
        if (subtype == 1 && data.length >= 3) {
            deviceStatus.grayState = data[0];
            deviceStatus.vmSupport = data[1];
            deviceStatus.vmMounted = data[2];
            SwingUtilities.invokeLater(() -> toolbar.updateStatus(deviceStatus));
        } else if (subtype == 2 && data.length >= 1) {
            OutletInfo info = new OutletInfo();
            info.outletCount = data[0] & 0xff;
            info.outletStatus = new int[info.outletCount];
            info.names = new String[info.outletCount];
            int at = 1;
            for (int i = 0; i < info.outletCount; i++)
                info.outletStatus[i] = data[at++] & 0xff;
            for (int i = 0; i < info.outletCount && at < data.length; i++) {
                int length = data[at++] & 0xff;
                info.names[i] = new String(data, at, length, StandardCharsets.UTF_8);
                at += length;
            }
            SwingUtilities.invokeLater(() -> toolbar.updateOutletInfo(info));
        } else if (subtype == 3 && data.length >= 1) {
            SwingUtilities.invokeLater(() -> toolbar.setCat5Length(data[0] & 0xff));
        } else if (subtype == 4) {
            AudioPlayerThread current = player;
            if (current != null)
                current.queueAudio(data, 0, data.length);
        } else if (subtype == 5 && data.length >= 4 && soundOn && player == null) {
            AudioPlayerThread opened = new AudioPlayerThread();
            if (opened.open(Dialogs.getInt(data, 0))) {
                opened.startPlayback();
                player = opened;
                SwingUtilities.invokeLater(() -> toolbar.setSoundIcon(false));
            } else {
                soundOn = false;
                link.sendCommand(3, new byte[] { 0 });
            }
        } else if (subtype == 6 && data.length >= 80) {
            ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            DrawCommand cmd = new DrawCommand();
            cmd.command = in.getInt();
            cmd.target = in.getInt();
            cmd.param = in.getInt();
            cmd.left = in.getInt();
            cmd.top = in.getInt();
            cmd.right = in.getInt();
            cmd.bottom = in.getInt();
            cmd.destX = in.getInt();
            cmd.destY = in.getInt();
            cmd.imageId = in.getInt();
            cmd.transparent = in.getInt();
            cmd.red = in.getInt();
            cmd.green = in.getInt();
            cmd.blue = in.getInt();
            cmd.style = in.getInt();
            cmd.option = in.getInt();
            cmd.state = in.getInt();
            cmd.value = in.getInt();
            cmd.extra = in.getInt();
            cmd.ownerId = in.getInt();
            cmd.data = Arrays.copyOfRange(data, 80, data.length);
            cmd.size = cmd.data.length;
            SwingUtilities.invokeLater(() -> {
                Rectangle area = renderPanel.executeCommand(cmd);
                if (area != null)
                    mainWindow.layers.repaint(area);
            });
        } else if (subtype == 7 && data.length >= 7 && vmId >= 0) {
            serveSectors(data);
        }
    }

    /** The control panel's and the panel array toolbar's commands. */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        DockConfig settings = AppContext.getInstance().getDockConfig();
        if (command.equals("Settings")) {
            AppContext.getInstance().getSettingsView().setVisible(true);
        } else if (command.startsWith("Zoom") && command.length() > 4 && Character.isDigit(command.charAt(4))) {
            settings.setZoomLevel(Integer.parseInt(command.substring(4)));
            product.startVideo(null);
        } else if (command.equals("Zoomfix")) {
            settings.setScaled(false);
            renderer.getPanel().repaint();
        } else if (command.equals("scale")) {
            settings.setScaled(!settings.isScaled());
            renderer.getPanel().repaint();
        } else if (command.equals("Snapshot")) {
            saveSnapshot();
        } else if (command.equals("SetLocalCursor")) {
            setLocalCursor(e.getModifiers());
        } else if (command.equals("Exit")) {
            close();
        } else if (command.equals("About")) {
            JOptionPane.showMessageDialog(mainWindow, "Remote Console\nJava client", "About",
                    JOptionPane.INFORMATION_MESSAGE);
        } else if (command.equals("TB_Array")) {
            toolbar.setPanelArrayActive(true);
            toolbar.getVideoToolBar().updateState(link.isOpen(), true);
        } else if (command.equals("TVExit")) {
            if (link.isOpen())
                toolbar.setPanelArrayActive(false);
            else
                Dialogs.exitApplication(0);
        } else if (command.equals("TVPause")) {
            product.setVideoEnabled(false);
            product.video.stopVideo();
        } else if (command.equals("TVResume")) {
            product.setVideoEnabled(true);
            product.startVideo(null);
        } else if (command.equals("SendMouseSyncMode")) {
            settings.setSyncMode(e.getModifiers());
            link.sendCommand(1, command + " " + e.getModifiers());
        } else if (command.equals("Sound")) {
            toggleSound();
        } else if (command.equals("VMEDIA")) {
            openVirtualMedia();
        } else if (isDeviceCommand(command)) {
            link.sendCommand(1, command);
        }
    }

    static final String[] DEVICE_COMMANDS = { "AUTO_SYNC", "Gray", "CADCmd", "NumLock", "CapsLock", "ScrlLock",
            "TB_First", "TB_Previous", "TB_Next", "TB_Last", "TB_Scan", "TB_Cat5", "TB_OSD", "TVSkipNext",
            "TVSkipPrev", "TVSkipNextn", "TVSkipPrevn", "TVIncrease", "TVDecrease", "TVKeep4_3", "Brightness",
            "Macro", "PlayMacro", "MessageCenter", "SoftkeyCmd", "Configuration" };

    static boolean isDeviceCommand(String command) {
        for (String c : DEVICE_COMMANDS)
            if (c.equals(command))
                return true;
        return false;
    }

    void setLocalCursor(int mode) {
        Cursor cursor = Cursor.getDefaultCursor();
        if (mode == 1)
            cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        else if (mode == 2)
            cursor = Toolkit.getDefaultToolkit().createCustomCursor(
                    new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "single");
        renderer.getPanel().setCursor(cursor);
    }

    /** Saves the view's image as a PNG file in the snapshot folder (the home folder by default). */
    File saveSnapshot() {
        File dir = new File(AppContext.getInstance().getConfig().get("snapshot.dir", System.getProperty("user.home")));
        File file = new File(dir, "snapshot-" + System.currentTimeMillis() + ".png");
        try {
            ImageIO.write(renderer.getImage(product.viewId), "png", file);
            AppContext.getInstance().getLogger().info("Snapshot saved to " + file);
            return file;
        } catch (Exception ex) {
            AppContext.getInstance().getLogger().error("Snapshot failed: " + ex);
            return null;
        }
    }

    /**
     * Speaker: on asks the device for audio (command 3, data 1), whose format reply opens the
     * player; off asks it to stop (data 0), drains and stops the player and shows the mute icon.
     * Without a sound device the player does not open, the sound is asked off again and the icon
     * stays mute.
     */
    void toggleSound() {
        soundOn = !soundOn;
        link.sendCommand(3, new byte[] { (byte) (soundOn ? 1 : 0) });
        if (soundOn)
            return;
        if (player != null) {
            player.drainAndStop();
            player.line.close();
            player = null;
        }
        toolbar.setSoundIcon(true);
    }

    /**
     * The VMEDIA button: unmounts the mounted image, or lets the user pick an image file, or name
     * a new one and give its size, and mounts it.
     */
    void openVirtualMedia() {
        if (vmId >= 0) {
            if (Dialogs.showConfirmDialog(this, "Unmount the virtual media?", "Virtual Media",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                unmountImage();
            return;
        }
        String[] choices = { "Open image", "New image" };
        int choice = JOptionPane.showOptionDialog(mainWindow, "Mount a disk image on the target", "Virtual Media",
                JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices, choices[0]);
        JFileChooser chooser = new JFileChooser();
        if (choice < 0 || (choice == 0 ? chooser.showOpenDialog(mainWindow) : chooser.showSaveDialog(mainWindow))
                != JFileChooser.APPROVE_OPTION)
            return;
        File file = chooser.getSelectedFile();
        if (choice == 1 && file.exists() && Dialogs.showConfirmDialog(this, "Overwrite " + file.getName() + "?",
                "Virtual Media", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
            return;
        String size = choice == 0 ? "0"
                : JOptionPane.showInputDialog(mainWindow, "Size of the new FAT16 image in MB (5 to 2048)", "16");
        if (size != null && size.trim().matches("\\d{1,4}"))
            mountImage(file, Long.parseLong(size.trim()) << 20);
    }

    /**
     * Mounts the image file on the device (command 4, 1: sector size, sector count); a newSize
     * above 0 first formats a new image of that many bytes. Tells the user when it fails.
     */
    boolean mountImage(File file, long newSize) {
        try {
            if (newSize > 0)
                formatImage(file, newSize);
            byte[] sector = new byte[512];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.readFully(sector);
            }
            FatBootSector boot = new FatBootSector();
            boot.readBootSector(sector, 0);
            if (!VMInterfaceClass.loadLibrary(null))
                throw new IOException("the media library cannot be loaded");
            VMData data = new VMData();
            data.path = file.getPath();
            data.sectorSize = boot.bytesPerSector;
            vm = new VMInterfaceClass();
            vmId = vm.createVM(data);
            if (vmId < 0)
                throw new IOException("the media library cannot open it");
            byte[] mount = new byte[7];
            mount[0] = 1;
            Dialogs.putShort(mount, 1, boot.bytesPerSector);
            Dialogs.putInt(mount, 3, (int) (file.length() / boot.bytesPerSector));
            link.sendCommand(4, mount);
            AppContext.getInstance().getLogger().info("Virtual media " + file + " mounted: FAT type "
                    + boot.getFatType() + ", " + boot.bytesPerSector + " bytes a sector");
            return true;
        } catch (Exception e) {
            AppContext.getInstance().getLogger().error("Virtual media " + file + ": " + e);
            Dialogs.showMessage(mainWindow, "Cannot mount " + file.getName() + ": " + e.getMessage(),
                    "Virtual Media", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /** Formats a new, empty FAT16 image of size bytes, labelled with the file's name. */
    static void formatImage(File file, long size) throws IOException {
        FatBootSector boot = new FatBootSector();
        boot.setFatType(2);
        boot.setDefaults();
        boot.sectorsPerCluster = boot.sectorsPerClusterFor(size, boot.bytesPerSector);
        boot.computeLayout(size);
        boot.setVolumeLabel(file.getName().replaceFirst("\\..*", "").toUpperCase());
        byte[] sector = new byte[512];
        boot.writeBootSector(sector, 0);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.setLength(size);
            out.write(sector);
            out.seek((long) boot.reservedSectors * boot.bytesPerSector);
            out.write(new byte[] { boot.mediaDescriptor, -1, -1, -1 });  // FAT entries 0 and 1
        }
    }

    /** Tells the device that the image is gone (command 4, 0) and releases its drive. */
    void unmountImage() {
        int id = vmId;
        vmId = -1;
        link.sendCommand(4, new byte[] { 0 });
        vm.releaseVM(id);
    }

    /**
     * A sector request of the device: 1 read or 2 write, sector (4), count (2), the bytes to
     * write. A read is answered with command 4, 2: sector (4), the bytes read.
     */
    void serveSectors(byte[] request) {
        int id = vmId, sector = Dialogs.getInt(request, 1);
        if (request[0] == 2) {
            vm.writeSectorParam(id, sector, 0);
            vm.writeSectorData(id, Arrays.copyOfRange(request, 7, request.length), request.length - 7, 0);
            return;
        }
        VMDataStruct sectors = new VMDataStruct();
        int n = Math.max(0, vm.readSectorData(id, sector, Dialogs.getShort(request, 5), sectors));
        byte[] reply = new byte[5 + n];
        reply[0] = 2;
        Dialogs.putInt(reply, 1, sector);
        System.arraycopy(sectors.data, 0, reply, 5, n);
        link.sendCommand(4, reply);
    }
}
