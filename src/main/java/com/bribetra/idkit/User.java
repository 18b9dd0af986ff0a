package com.bribetra.idkit;

import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.commons.img.RawGrayscaleImage;
import com.bribetra.idkit.IDKit.FingerPosition;
import com.bribetra.idkit.IDKit.ImageFormat;
import com.bribetra.idkit.IDKit.IrisImageType;
import com.bribetra.idkit.IDKit.IrisPosition;
import com.bribetra.idkit.IDKit.TemplateFormat;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import static com.bribetra.idkit.IDKit.checkError;

/**
 * User class is a container for biometric templates. It can store multiple images per single biometric
 * template type (face, fingerprint and iris).
 * User class imitates person whose biometric templates are stored in it. You can add detected biometric templates
 * to User class, serialize User, load from file, add it manually or load raw template data.
 *
 */
public class User implements Closeable {

    /**
     * Written under the write lock by changeIDKitInstance() and read when each call starts.
     */
    private volatile IDKit idkit = null;
    /**
     * Read without any lock by checkOpened(), for example in changeIDKitInstance() and for the
     * other User in copy().
     */
    private volatile boolean isClosed = false;

    /**
     * Every API call holds one side of this lock for its whole native call. close() and
     * changeIDKitInstance() take the write lock, so they wait for running calls to finish.
     */
    protected ReadWriteLock userLock = new ReentrantReadWriteLock();

    /**
     * Held by copy() around its whole call, so two copies in opposite directions cannot each hold
     * one source read lock while waiting for the other's write lock.
     */
    private static final Object COPY_LOCK = new Object();

    /**
     * Pointer to inner User structure.
     */
    protected final Pointer user;
    
    

    /**
     * Creates new User. You must first open IDKit instance.
     * @param idkit initialized IDKit instance
     * @throws IDKitException when the native user could not be created
     */
    public User(IDKit idkit) throws IDKitException {
        // The field must be set before handleAPICall runs, because handleAPICall calls select() on
        // it. userLock is already set by its field initialiser at this point.
        this.idkit = idkit;
        // The callable must not touch the user field, since that field is assigned only after
        // handleAPICall returns the pointer. A null pointer from the native side becomes an
        // IDKitException with code -1, and no User is constructed.
        user = handleAPICall(new Callable<Pointer>() {

            @Override
            public Pointer call() throws IDKitException {
                Pointer result = IDKit.getLib().IEngine_InitUser();
                if (result == null) {
                    throw new IDKitException(-1, "Failed to create new user. Please make sure that IDKit was initialized and free memory is available.");
                }
                // Runs on the new object once the native user exists; handleAPICall has already
                // run the hook once before this callable.
                keepAlive();
                return result;
            }

        }, userLock.readLock());

        

    }

    
    
   
    

    /**
     * Changes used IDKit instance.
     */
    public void changeIDKitInstance(IDKit idkit) {
        checkOpened();
        // The write lock waits until every running call on this User has finished its
        // select/restore pair, since each call holds the read or write lock for its whole
        // duration. The new instance is used only by calls that start afterwards.
        userLock.writeLock().lock();
        try {
            this.idkit = idkit;
        } finally {
            userLock.writeLock().unlock();
        }
    }

    /**
     * Checks whether User is still opened.
     *
     * @throws IllegalStateException when attempting to call native method on closed User.
     */
    protected void checkOpened() {
        if (isClosed) {
            throw new IllegalStateException("User is closed. IDKit cannot perform any operations on closed user.");
        }
    }

    /**
     * Internal method. Handles thread synchronization for API calls. Usually you should not have to use this method
     * directly as most of the methods for User already use it.
     */
    protected <T> T handleAPICall(Callable<T> call, Lock lock) throws IDKitException {
        // The lock is taken before the closed check so that close(), which needs the write lock,
        // cannot free the native user between the check and the call. The try/finally below has
        // not been entered yet, so when the check fails this block must release the lock itself
        // before rethrowing.
        lock.lock();
        try {
            checkOpened();
        } catch (IllegalStateException e) {
            lock.unlock();
            throw e;
        }
        IDKit tmpIDKit = null;
        try {
            // select() runs only after the lock is held, so changeIDKitInstance(), which needs the
            // write lock, cannot swap the instance in the middle of a call. Whatever select()
            // returned is selected again in the finally block. When it returned null, nothing is
            // restored.
            tmpIDKit = idkit.select();
            // The hook runs under the lock and after select(), just before every callable.
            keepAlive();
            return call.call();
        } catch (Exception e) {
            if (e instanceof IDKitException) {
                throw (IDKitException) e;
            }
            throw new IDKitException(e);

        } finally {
            if (tmpIDKit != null) {
                tmpIDKit.select();
            }
            lock.unlock();

        }
    }

    /**
     * Clears inner structure of User. Releases all memory occupied by this instance (biometric templates and images).
     * User instance is still pointing to the same memory so you do NOT need to call any initialization method to use
     * it again.
     *
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void clear() throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Takes the write lock because it empties the native contents. The user pointer
                // stays valid, so the object can be reused without being created again.
                checkError(IDKit.getLib().IEngine_ClearUser(user));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Clones current instance of User to new instance. The parameter copyImage specifies whether the original images
     * shall be retained in resulting User as well or not.
     *
     * @param copyImage do you want to copy images from this class or not.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public User clone(final boolean copyImage) throws IDKitException {
        return handleAPICall(new Callable<User>() {

            @Override
            public User call() throws Exception {
                // The flag is 1 when images should be kept in the clone, 0 otherwise.
                final byte shallowCopy = (byte) (copyImage ? 1 : 0);
                // The clone has its own lock, so creating it while this User holds its read lock
                // does not conflict. The clone uses the IDKit instance current at the time of the
                // call.
                User clone = new User(idkit);
                checkError(IDKit.getLib().IEngine_CopyUser(user, clone.user, shallowCopy));
                return clone;
            }

        }, userLock.readLock());

    }

    /**
     * Copies contents of this class to destination User. The parameter copyImage specifies whether the original images
     * shall be retained in resulting User as well or not.
     *
     * @param destination destination User
     * @param copyImage do you want to copy images from this class or not.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void copy(final User destination, final boolean copyImage) throws IDKitException {
        synchronized (COPY_LOCK) {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // The flag is 1 when images should be kept in the destination, 0 otherwise.
                byte shallowCopy = (byte) (copyImage ? 1 : 0);

                // The destination is checked before its lock is taken. A closed destination throws
                // IllegalStateException, and handleAPICall reports that as IDKitException.
                destination.checkOpened();
                // The source read lock is already held while the destination write lock is taken.
                // So the source cannot be changed through this wrapper during the copy, and no
                // other call runs on the destination. destination must be a different User: a
                // ReentrantReadWriteLock does not grant its write lock to a thread that holds its
                // read lock.
                destination.userLock.writeLock().lock();
                try {

                    checkError(IDKit.getLib().IEngine_CopyUser(user, destination.user, shallowCopy));
                } finally {
                    destination.userLock.writeLock().unlock();
                }
                return null;

            }

        }, userLock.readLock());
        }

    }

    /**
     * Adds raw fingerprint data to user. The fingerprint template data will be automatically extracted.
     *
     * <strong>Supported formats:</strong> If the provided fingerprint image has WSQ format, the IDKit will try to
     * locate raw template within the image.
     *
     * <table> <tr><th>Format</th><th>Specification</th></tr> <tr><td>WSQ</td><td>The gray-scale fingerprint image
     * compressed by WSQ with .wsq file extension. The binary file (<em>.isohb</em>) can also be loaded by the function
     * directly, if the binary file has been generated by WSQ module. Otherwise, performance cannot be guaranteed.</td>
     * </tr> <tr><td>JPEG</td><td>The gray-scale fingerprint image compressed by JPEG with .jpg/.jpeg file extension
     * and the compression ratio should be between 10:1 to 20:1.<br/><br/> The export raw image from the scanner captured
     * by the image. The raw image is in the format of 8-bit gray-scale and 500 dpi. The resolution of the image
     * captured from the scanner should be no more than 800x750.</td></tr> <tr><td>JPEG2000</td><td>The gray-scale
     * fingerprint image compressed by JPEG2000 with .jp2 file extension.</td></tr> <tr><td>BMP</td><td>The gray-scale
     * fingerprint image compressed by BMP with .bmp file extension.</td></tr> <tr><td>PNG</td><td>The gray-scale
     * fingerprint image compressed by PNG with .png file extension.</td></tr> <tr><td>AN2K</td><td>The fingerprint
     * image saved with the file extension .an2k. The default tag for fingerprint record is
     * [0x04][0x05][0x06][0x07][0x08][0x09][0x0A], and the imageData must be put in the tag [0x07] field. If another
     * tag with another position of the imageData is provided, the recordTag must be specified and same with the tag
     * which the fingerprint imageData placed.</td></tr> <tr><td>ANSI/INCITS</td><td>The fingerprint image saved with
     * the file extension .383, .378, .779, .378wsq. The .383 and .378 file with WSQ format is supported, while .378
     * with PNG format is not supported at this version.</td></tr> <tr><td>ISO</td><td>The fingerprint image saved with
     * the file extension .010, .020, .030. The .010 and .020 file with JPEG format is supported, while .030 with JPEG
     * format is supported.</td></tr> <tr><td>Minutiae template</td><td>The minutiae template with binary format . The
     * size of template should be less than 2000 bytes.</td><tr> </tr></table>
     *
     * <strong>Tips for scanning fingerprint image:</strong>
     * <ul> <li>The fingerprint as big as possible should be placed to the center of the platen.</li> <li>The fingerprint
     * should be smoothed without any wrinkles.</li> <li>The moisture should be wiped out before scanning
     * fingerprint</li> <li>The fingerprint should be dried up and scratched before scanning fingerprint.</li> </ul>
     *
     * @param position position of finger we wish to add.
     * @param imageData fingerprint image data in specified format
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFingerprint(final FingerPosition position, final byte[] imageData) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                // The loaded native library may lack IEngine_AddFingerprint. In that case JNA
                // throws UnsatisfiedLinkError when the function is looked up, and the Ex variant
                // is tried with the same arguments. The catch has to be here because handleAPICall
                // catches only Exception, and this Error would otherwise escape unwrapped. An
                // IDKitException from checkError is not caught and propagates as is.
                try {
                    checkError(idkit.getLib().IEngine_AddFingerprint(user, position.toInteger(), imageData, imageData.length));
                } catch (UnsatisfiedLinkError ex) {
                    checkError(idkit.getLib().IEngine_AddFingerprintEx(user, position.toInteger(), imageData, imageData.length));
                }
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds raw fingerprint data to user. The fingerprint template data will be automatically extracted.
     *
     * @param position position of finger we wish to add.
     * @param image fingerprint image data to be added.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFingerprint(final FingerPosition position, final RawGrayscaleImage image) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // The image's own width and height are passed with its pixel buffer, so they must
                // describe that buffer.
                checkError(IDKit.getLib().IEngine_AddFingerprintRAW(user, position.toInteger(), image.pixelData, image.width, image.height));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds raw fingerprint data to user. The fingerprint template data will be automatically extracted.
     *
     * @param position position of finger we wish to add.
     * @param image fingerprint image data to be added.
     * @param imageMask mask for fingerprint
     * @param minutiaePoints minutiae points
     * @throws IDKitException thrown when there is an error during native call.
     */
    @Deprecated
    public void addFingerprintWithMinutiaePoints(final FingerPosition position, final RawGrayscaleImage image, final byte[] imageMask, final MinutiaPoint[] minutiaePoints) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // convert() runs before the length argument is read, so a null array fails in
                // convert. An empty array sends a null pointer with count 0.
                checkError(IDKit.getLib().IEngine_AddFingerprintRAWWithMinutiaePoints(user, position.toInteger(), image.pixelData, image.width, image.height,
                        imageMask, convert(minutiaePoints), minutiaePoints.length));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds fingerprint data to user. The fingerprint template data will be automatically extracted.
     *
     * <strong>Supported formats:</strong> If the provided fingerprint image has WSQ format, the IDKit will try to
     * locate raw template within the image.
     *
     * <table> <tr><th>Format</th><th>Specification</th></tr> <tr><td>WSQ</td><td>The gray-scale fingerprint image
     * compressed by WSQ with .wsq file extension. The binary file (<em>.isohb</em>) can also be loaded by the function
     * directly, if the binary file has been generated by WSQ module. Otherwise, performance cannot be guaranteed.</td>
     * </tr> <tr><td>JPEG</td><td>The gray-scale fingerprint image compressed by JPEG with .jpg/.jpeg file extension
     * and the compression ratio should be between 10:1 to 20:1.<br/><br/> The export raw image from the scanner captured
     * by the image. The raw image is in the format of 8-bit gray-scale and 500 dpi. The resolution of the image
     * captured from the scanner should be no more than 800x750.</td></tr> <tr><td>JPEG2000</td><td>The gray-scale
     * fingerprint image compressed by JPEG2000 with .jp2 file extension.</td></tr> <tr><td>BMP</td><td>The gray-scale
     * fingerprint image compressed by BMP with .bmp file extension.</td></tr> <tr><td>PNG</td><td>The gray-scale
     * fingerprint image compressed by PNG with .png file extension.</td></tr> <tr><td>AN2K</td><td>The fingerprint
     * image saved with the file extension .an2k. The default tag for fingerprint record is
     * [0x04][0x05][0x06][0x07][0x08][0x09][0x0A], and the imageData must be put in the tag [0x07] field. If another
     * tag with another position of the imageData is provided, the recordTag must be specified and same with the tag
     * which the fingerprint imageData placed.</td></tr> <tr><td>ANSI/INCITS</td><td>The fingerprint image saved with
     * the file extension .383, .378, .779, .378wsq. The .383 and .378 file with WSQ format is supported, while .378
     * with PNG format is not supported at this version.</td></tr> <tr><td>ISO</td><td>The fingerprint image saved with
     * the file extension .010, .020, .030. The .010 and .020 file with JPEG format is supported, while .030 with JPEG
     * format is supported.</td></tr> <tr><td>Minutiae template</td><td>The minutiae template with binary format . The
     * size of template should be less than 2000 bytes.</td><tr> </tr></table>
     *
     * <strong>Tips for scanning fingerprint image:</strong>
     * <ul> <li>The fingerprint as big as possible should be placed to the center of the platen.</li> <li>The fingerprint
     * should be smoothed without any wrinkles.</li> <li>The moisture should be wiped out before scanning
     * fingerprint</li> <li>The fingerprint should be dried up and scratched before scanning fingerprint.</li> </ul>
     *
     * @param position position of finger we wish to add.
     * @param imageData fingerprint image data in specified format
     * @param imageMask mask for fingerprint
     * @param minutiaePoints minutiae points
     * @throws IDKitException thrown when there is an error during native call.
     */
    @Deprecated
    public void addFingerprintWithMinutiaePoints(final FingerPosition position, final byte[] imageData, final byte[] imageMask, final MinutiaPoint[] minutiaePoints) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Same conversion rules as the raw-image overload: an empty array gives a null
                // pointer with count 0.
                checkError(IDKit.getLib().IEngine_AddFingerprintWithMinutiaePoints(user, position.toInteger(), imageData, imageData.length,
                        imageMask, convert(minutiaePoints), minutiaePoints.length));
                return null;
            }

        }, userLock.writeLock());
    }


    /**
     * Adds face image data to user. The face template will be automatically extracted.
     *
     * @param imageData face image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFace(final byte[] imageData) throws IDKitException {
        // Literal 0 arguments are ints, so this call picks the absolute-size overload, not the
        // relative one that takes doubles.
        addFace(imageData, 0, 0);
    }

    /**
     * Adds face image data to user. The face template will be automatically extracted.
     *
     * @param minFaceSize minimum size of facial image to be detected
     * @param maxFaceSize maximum size of facial image to be detected.
     * @param imageData face image data.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFace(final byte[] imageData, final int minFaceSize, final int maxFaceSize) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // getLib() is static, as IDKit.getLib() elsewhere shows, so calling it through
                // idkit reaches the same library. The instance only matters through select() in
                // handleAPICall.
                checkError(idkit.getLib().IEngine_AddFace(user, imageData, imageData.length, minFaceSize, maxFaceSize));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds face image data to user. The face template will be automatically extracted.
     *
     * @param minFaceSize minimum size of facial image to be detected
     * @param maxFaceSize maximum size of facial image to be detected.
     * @param imageData face image data.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFace(final byte[] imageData, final double minFaceSize, final double maxFaceSize) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // The relative bounds are narrowed from double to float for the native call. Per
                // the method description, they are relative to the image width.
                checkError(idkit.getLib().IEngine_AddFaceRelative(user, imageData, imageData.length, (float) minFaceSize, (float) maxFaceSize));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds face image data to user. The face template will be automatically extracted.
     *
     * @param image image with face to be added
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFace(RawBGRImage image) throws IDKitException {
        // Int zeros select the absolute-size overload for raw BGR images.
        addFace(image, 0, 0);
    }

    /**
     * Adds face image data to user. The face template will be automatically extracted.
     *
     * @param image image with face to be added.
     * @param minFaceSize minimum size of facial image to be detected
     * @param maxFaceSize maximum size of facial image to be detected.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFace(final RawBGRImage image, final int minFaceSize, final int maxFaceSize) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_AddFaceRAW(user, image.pixelData, image.width, image.height, minFaceSize, maxFaceSize));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds face image data to user. The face template will be automatically extracted.
     *
     * @param minFaceSize minimum size of facial image to be detected as relative value from image width
     * @param maxFaceSize maximum size of facial image to be detected as relative value from image width
     * @param image image with face to be added
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFace(final RawBGRImage image, final double minFaceSize, final double maxFaceSize) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // The relative bounds are narrowed to float, as in the encoded-image overload.
                checkError(idkit.getLib().IEngine_AddFaceRAWRelative(user, image.pixelData, image.width, image.height, (float) minFaceSize, (float) maxFaceSize));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds iris image to biometric template. If the iris is not recognized, it will fail.
     *
     * @param position position of iris-eye we wish to extract
     * @param irisImageType type of iris image
     * @param imageData iris image data
     * @param irisExpectedDiameter approximate size of iris in picture
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addIris(final IrisPosition position, final IrisImageType irisImageType, final byte[] imageData, final int irisExpectedDiameter) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Iris positions are sent by ordinal(), while finger positions are sent by
                // toInteger(). Reordering IrisPosition constants therefore changes the codes sent
                // to the native side.
                checkError(idkit.getLib().IEngine_AddIris(user, position.ordinal(), irisImageType.getValue(), imageData, imageData.length, irisExpectedDiameter));
                return null;
            }

        }, userLock.writeLock());

    }

    /**
     * Adds iris image to biometric template. If the iris is not recognized, it will fail.
     *
     * @param position position of iris-eye we wish to extract
     * @param irisImageType type of iris image
     * @param imageData raw BGR image data
     * @param irisExpectedDiameter approximate size of iris in picture
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addIris(final IrisPosition position, final IrisImageType irisImageType, final RawBGRImage imageData, final int irisExpectedDiameter) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_AddIrisRAW(user, position.ordinal(), irisImageType.getValue(), imageData.pixelData, imageData.width, imageData.height, irisExpectedDiameter));
                return null;
            }

        }, userLock.writeLock());

    }

    /**
     * Adds fingerprint from image file. The fingerprint template data will be automatically extracted.
     *
     * @param position position of finger we wish to add.
     * @param imagePath path to fingerprint image file
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFingerprintFromFile(final FingerPosition position, final String imagePath) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_AddFingerprintFromFile(user, position.toInteger(), imagePath));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds face image data from file. The face template will be automatically extracted.
     *
     * @param imagePath path to file with face image to be added.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFaceFromFile(String imagePath) throws IDKitException {
        // Int zeros select the absolute-size file overload.
        addFaceFromFile(imagePath, 0, 0);
    }

    /**
     * Adds face image data from file. The face template will be automatically extracted.
     *
     * @param imagePath path to file with face image to be added.
     * @param minFaceSize minimum size of facial image to be detected
     * @param maxFaceSize maximum size of facial image to be detected
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFaceFromFile(final String imagePath, final int minFaceSize, final int maxFaceSize) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_AddFaceFromFile(user, imagePath, minFaceSize, maxFaceSize));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds face template.
     *
     * @param data template data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFaceTemplate(final byte[] data) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_AddFaceTemplate(user, data, data.length));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds iris image from file to biometric template. If the iris is not recognized, it will fail.
     *
     * @param position position of iris-eye we wish to extract
     * @param irisImageType type of iris image
     * @param path path to iris image file
     * @param irisExpectedDiameter approximate size of iris in picture
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addIrisFromFile(final IrisPosition position, IrisImageType irisImageType, final String path, final int irisExpectedDiameter) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_AddIrisFromFile(user, position.ordinal(), irisImageType.getValue(), path, irisExpectedDiameter));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds iris template.
     *
     * @param position iris position
     * @param data template data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addIrisTemplate(final IrisPosition position, final byte[] data) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_AddIrisTemplate(user, position.ordinal(), data, data.length));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Adds fingerprint template from another User instance.
     *
     * @param other other User instance
     * @param index index of other User instances fingerprint
     * @param saveImages whether we want to save image from other User too.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void addFingerprintFromUser(final User other, final int index, final boolean saveImages) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // The flag is 1 when the other User's image is to be kept with the copied
                // fingerprint.
                byte shallowCopy = (byte) (saveImages ? 1 : 0);

                other.checkOpened();
                // other may be this same User. The thread already holds the write lock here, and
                // the same thread may then also take the read lock.
                other.userLock.readLock().lock();
                try {
                    checkError(idkit.getLib().IEngine_AddFingerprintFromUser(user, other.user, index, shallowCopy));
                } finally {
                    other.userLock.readLock().unlock();
                }

                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * #Replaces# fingerprint templates in user structure with new raw fingerprint data.
     *
     * <strong>Supported formats:</strong> If the provided fingerprint image has WSQ format, the IDKit will try to
     * locate raw template within the image.
     *
     * <table> <tr><th>Format</th><th>Specification</th></tr> <tr><td>WSQ</td><td>The gray-scale fingerprint image
     * compressed by WSQ with .wsq file extension. The binary file (<em>.isohb</em>) can also be loaded by the function
     * directly, if the binary file has been generated by WSQ module. Otherwise, performance cannot be guaranteed.</td>
     * </tr> <tr><td>JPEG</td><td>The gray-scale fingerprint image compressed by JPEG with .jpg/.jpeg file extension
     * and the compression ratio should be between 10:1 to 20:1.<br/><br/> The export raw image from the scanner captured
     * by the image. The raw image is in the format of 8-bit gray-scale and 500 dpi. The resolution of the image
     * captured from the scanner should be no more than 800x750.</td></tr> <tr><td>JPEG2000</td><td>The gray-scale
     * fingerprint image compressed by JPEG2000 with .jp2 file extension.</td></tr> <tr><td>BMP</td><td>The gray-scale
     * fingerprint image compressed by BMP with .bmp file extension.</td></tr> <tr><td>PNG</td><td>The gray-scale
     * fingerprint image compressed by PNG with .png file extension.</td></tr> <tr><td>AN2K</td><td>The fingerprint
     * image saved with the file extension .an2k. The default tag for fingerprint record is
     * [0x04][0x05][0x06][0x07][0x08][0x09][0x0A], and the imageData must be put in the tag [0x07] field. If another
     * tag with another position of the imageData is provided, the recordTag must be specified and same with the tag
     * which the fingerprint imageData placed.</td></tr> <tr><td>ANSI/INCITS</td><td>The fingerprint image saved with
     * the file extension .383, .378, .779, .378wsq. The .383 and .378 file with WSQ format is supported, while .378
     * with PNG format is not supported at this version.</td></tr> <tr><td>ISO</td><td>The fingerprint image saved with
     * the file extension .010, .020, .030. The .010 and .020 file with JPEG format is supported, while .030 with JPEG
     * format is supported.</td></tr> <tr><td>Minutiae template</td><td>The minutiae template with binary format . The
     * size of template should be less than 2000 bytes.</td><tr> </tr></table>
     *
     * <strong>Tips for scanning fingerprint image:</strong>
     * <ul> <li>The fingerprint as big as possible should be placed to the center of the platen.</li> <li>The fingerprint
     * should be smoothed without any wrinkles.</li> <li>The moisture should be wiped out before scanning
     * fingerprint</li> <li>The fingerprint should be dried up and scratched before scanning fingerprint.</li> </ul>
     *
     * @param index index to which we wish to replace fingerprint
     * @param position position of finger we wish to add.
     * @param imageData fingerprint image data in specified format
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFingerprint(final int index, final FingerPosition position, final byte[] imageData) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Same fallback as in addFingerprint. A missing IEngine_SetFingerprint symbol
                // makes JNA throw UnsatisfiedLinkError, and the Ex variant is called with
                // identical arguments.
                try {
                    checkError(idkit.getLib().IEngine_SetFingerprint(user, index, position.toInteger(), imageData, imageData.length));
                } catch (UnsatisfiedLinkError ex) {
                    checkError(idkit.getLib().IEngine_SetFingerprintEx(user, index, position.toInteger(), imageData, imageData.length));

                }
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * #Replaces# fingerprint template in user structure with new raw fingerprint data.
     *
     * @param index index of fingerprint to be replaced
     * @param position position of finger we wish to store.
     * @param image fingerprint image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFingerprint(final int index, final FingerPosition position, final RawGrayscaleImage image) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetFingerprintRAW(user, index, position.toInteger(), image.pixelData, image.width, image.height));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * #Replaces# fingerprint template in user structure with new raw fingerprint data.
     *
     * @param index index of fingerprint to be replaced
     * @param position position of finger we wish to store.
     * @param image fingerprint image data
     * @param mask mask for fingerprint
     * @param minutiaePoints minutiae points
     * @throws IDKitException thrown when there is an error during native call.
     */
    @Deprecated
    public void setFingerprintWithMinutiaePoints(final int index, final FingerPosition position, final RawGrayscaleImage image, final byte[] mask, final MinutiaPoint[] minutiaePoints) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Minutiae go through convert(), so the same short and byte narrowing applies.
                checkError(idkit.getLib().IEngine_SetFingerprintRAWWithMinutiaePoints(user, index, position.toInteger(), image.pixelData, image.width, image.height, mask,
                        convert(minutiaePoints), minutiaePoints.length));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * #Replaces# fingerprint template in user structure with new fingerprint data.
     *
     * <strong>Supported formats:</strong> If the provided fingerprint image has WSQ format, the IDKit will try to
     * locate raw template within the image.
     *
     * <table> <tr><th>Format</th><th>Specification</th></tr> <tr><td>WSQ</td><td>The gray-scale fingerprint image
     * compressed by WSQ with .wsq file extension. The binary file (<em>.isohb</em>) can also be loaded by the function
     * directly, if the binary file has been generated by WSQ module. Otherwise, performance cannot be guaranteed.</td>
     * </tr> <tr><td>JPEG</td><td>The gray-scale fingerprint image compressed by JPEG with .jpg/.jpeg file extension
     * and the compression ratio should be between 10:1 to 20:1.<br/><br/> The export raw image from the scanner captured
     * by the image. The raw image is in the format of 8-bit gray-scale and 500 dpi. The resolution of the image
     * captured from the scanner should be no more than 800x750.</td></tr> <tr><td>JPEG2000</td><td>The gray-scale
     * fingerprint image compressed by JPEG2000 with .jp2 file extension.</td></tr> <tr><td>BMP</td><td>The gray-scale
     * fingerprint image compressed by BMP with .bmp file extension.</td></tr> <tr><td>PNG</td><td>The gray-scale
     * fingerprint image compressed by PNG with .png file extension.</td></tr> <tr><td>AN2K</td><td>The fingerprint
     * image saved with the file extension .an2k. The default tag for fingerprint record is
     * [0x04][0x05][0x06][0x07][0x08][0x09][0x0A], and the imageData must be put in the tag [0x07] field. If another
     * tag with another position of the imageData is provided, the recordTag must be specified and same with the tag
     * which the fingerprint imageData placed.</td></tr> <tr><td>ANSI/INCITS</td><td>The fingerprint image saved with
     * the file extension .383, .378, .779, .378wsq. The .383 and .378 file with WSQ format is supported, while .378
     * with PNG format is not supported at this version.</td></tr> <tr><td>ISO</td><td>The fingerprint image saved with
     * the file extension .010, .020, .030. The .010 and .020 file with JPEG format is supported, while .030 with JPEG
     * format is supported.</td></tr> <tr><td>Minutiae template</td><td>The minutiae template with binary format . The
     * size of template should be less than 2000 bytes.</td><tr> </tr></table>
     *
     * <strong>Tips for scanning fingerprint image:</strong>
     * <ul> <li>The fingerprint as big as possible should be placed to the center of the platen.</li> <li>The fingerprint
     * should be smoothed without any wrinkles.</li> <li>The moisture should be wiped out before scanning
     * fingerprint</li> <li>The fingerprint should be dried up and scratched before scanning fingerprint.</li> </ul>
     *
     * @param index fingerprint index where this fingerprint should be located afterwards
     * @param position position of finger we wish to store.
     * @param imageData fingerprint image data
     * @param imageMask mask for fingerprint
     * @param minutiaePoints minutiae points
     * @throws IDKitException thrown when there is an error during native call.
     */
    @Deprecated
    public void setFingerprintWithMinutiaePoints(final int index, final FingerPosition position, final byte[] imageData, final byte[] imageMask, final MinutiaPoint[] minutiaePoints) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Minutiae go through convert(); an empty array sends a null pointer and count 0.
                checkError(idkit.getLib().IEngine_SetFingerprintWithMinutiaePoints(user, index, position.toInteger(), imageData, imageData.length, imageMask,
                        convert(minutiaePoints), minutiaePoints.length));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * #Replaces# fingerprint template located in store.
     *
     * @param index index in User storage to be replaced
     * @param position position of finger we wish to store.
     * @param imagePath path to fingerprint image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFingerprintFromFile(final int index, final FingerPosition position, final String imagePath) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetFingerprintFromFile(user, index, position.toInteger(), imagePath));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Sets face data to specific position in user structure.
     *
     * @param index index of face in user structure that will be replaced
     * @param imageData face image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFace(final int index, final byte[] imageData) throws IDKitException {
        // Int zeros select the absolute-size overload, not the relative double one.
        setFace(index, imageData, 0, 0);
    }

    /**
     * Sets face data to specific position in user structure.
     *
     * @param index index of face in user structure that will be replaced
     * @param minFaceSize minimum size of facial image to be detected
     * @param maxFaceSize maximum size of facial image to be detected
     * @param imageData face image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFace(final int index, final byte[] imageData, final int minFaceSize, final int maxFaceSize) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetFace(user, index, imageData, imageData.length, minFaceSize, maxFaceSize));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Sets face data to specific position in user structure.
     *
     * @param index index of face in user structure that will be replaced
     * @param minFaceSize minimum size of facial image to be detected as relative value from image width
     * @param maxFaceSize maximum size of facial image to be detected as relative value from image width
     * @param imageData face image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFace(final int index, final byte[] imageData, final double minFaceSize, final double maxFaceSize) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Narrowed to float, as in addFace with relative bounds.
                checkError(idkit.getLib().IEngine_SetFaceRelative(user, index, imageData, imageData.length, (float) minFaceSize, (float) maxFaceSize));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Sets face data to specific position in user structure.
     *
     * @param index index of face in user structure that will be replaced
     * @param image face image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFace(final int index, final RawBGRImage image) throws IDKitException {
        // Int zeros select the absolute-size raw-image overload.
        setFace(index, image, 0, 0);
    }

    /**
     * Sets face data to specific position in user structure.
     *
     * @param index index of face in user structure that will be replaced
     * @param minFaceSize minimum size of facial image to be detected
     * @param maxFaceSize maximum size of facial image to be detected
     * @param image face image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFace(final int index, final RawBGRImage image, final int minFaceSize, final int maxFaceSize) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetFaceRAW(user, index, image.pixelData, image.width, image.height, minFaceSize, maxFaceSize));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Sets face data to specific position in user structure.
     *
     * @param index index of face in user structure that will be replaced
     * @param minFaceSize minimum size of facial image to be detected as relative value from image width
     * @param maxFaceSize maximum size of facial image to be detected as relative value from image width
     * @param image face image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFace(final int index, final RawBGRImage image, final double minFaceSize, final double maxFaceSize) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Narrowed to float, as in addFace with relative bounds.
                checkError(idkit.getLib().IEngine_SetFaceRAWRelative(user, index, image.pixelData, image.width, image.height, (float) minFaceSize, (float) maxFaceSize));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Replaces face template in user structure with new one. You can use this method if you have face template saved
     * somewhere else.
     *
     * @param index index of facial template to be replaced
     * @param templateData new facial template data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFaceTemplate(final int index, final byte[] templateData) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetFaceTemplate(user, index, templateData, templateData.length));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Sets iris image to biometric template. If the iris is not recognized, it will fail.
     *
     * @param index index where we wish to store iris
     * @param position position of iris-eye we wish to extract
     * @param irisImageType type of iris image
     * @param imageData iris image data
     * @param irisExpectedDiameter approximate size of iris in picture
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setIris(final int index, final IrisPosition position, IrisImageType irisImageType, final byte[] imageData, final int irisExpectedDiameter) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetIris(user, index, position.ordinal(), irisImageType.getValue(), imageData, imageData.length, irisExpectedDiameter));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Sets iris image to biometric template. If the iris is not recognized, it will fail.
     *
     * @param index index where we wish to store iris
     * @param position position of iris-eye we wish to extract
     * @param irisImageType type of iris image
     * @param imageData iris image data
     * @param irisExpectedDiameter approximate size of iris in picture
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setIris(final int index, final IrisPosition position, final IrisImageType irisImageType, final RawBGRImage imageData, final int irisExpectedDiameter) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetIrisRAW(user, index, position.ordinal(), irisImageType.getValue(), imageData.pixelData, imageData.width, imageData.height, irisExpectedDiameter));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Sets iris template data to User instance.
     *
     * @param index index in User to which we want to store this iris template
     * @param irisPosition iris template position
     * @param templateData template data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setIrisTemplate(final int index, final IrisPosition irisPosition, final byte[] templateData) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetIrisTemplate(user, index, irisPosition.ordinal(), templateData, templateData.length));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Sets fingerprint template data form user to indexed position in User storage. If you want to store image too,
     * please note set copyImage parameter to true.
     *
     * @param index index where fingerprint from supplied User should be saved
     * @param other other User instance
     * @param otherIndex index in other User instance which we want to save
     * @param copyImage whether images should be saved to User too
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFingerprintFromUser(final int index, final User other, final int otherIndex, final boolean copyImage) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // The flag is 1 when the image is kept, as in addFingerprintFromUser.
                byte shallowCopy = (byte) (copyImage ? 1 : 0);

                other.checkOpened();
                // Same locking as addFingerprintFromUser. This User holds the write lock and other
                // is read-locked only for the native call, so other may also be this User.
                other.userLock.readLock().lock();
                try {
                    checkError(idkit.getLib().IEngine_SetFingerprintFromUser(user, index, other.user, otherIndex, shallowCopy));
                } finally {
                    other.userLock.readLock().unlock();
                }

                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Removes fingerprint template from User.
     *
     * @param index index of fingerprint template to remove.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void removeFingerprint(final int index) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_RemoveFingerprint(user, index));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Removes face template from User.
     *
     * @param index index of face template to remove.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void removeFace(final int index) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_RemoveFace(user, index));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Removes iris template from User.
     *
     * @param index index of iris template to remove.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void removeIris(final int index) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_RemoveIris(user, index));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Sets custom data to User.
     *
     * @param customData new custom data.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setCustomData(final byte[] customData) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                if (customData == null) {
                    // Null custom data is passed as a null pointer with size 0.
                    checkError(idkit.getLib().IEngine_SetCustomData(user, null, 0));
                } else {
                    checkError(idkit.getLib().IEngine_SetCustomData(user, customData, customData.length));
                }
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Saves string value to tag with given name and content.
     *
     * @param name tag name
     * @param tag tag value
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setTag(final String name, final String tag) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetStringTag(user, name, tag));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Returns arbitrary data saved in User.
     *
     * @return custom data, null if no data were saved
     * @throws IDKitException thrown when there is an error during native call.
     */
    public byte[] getCustomData() throws IDKitException {
        return handleAPICall(new Callable<byte[]>() {

            @Override
            public byte[] call() throws Exception {
                IntByReference resultSize = new IntByReference();
                // Two-call pattern. The first call with a null buffer only fills resultSize, and
                // the second call fills a buffer of exactly that size. Both calls run under one
                // read lock, so a write through this wrapper cannot change the size in between.
                checkError(idkit.getLib().IEngine_GetCustomData(user, null, resultSize));
                // A size of 0 yields null rather than an empty array.
                if (resultSize.getValue() == 0) {
                    return null;
                }
                byte[] result = new byte[resultSize.getValue()];
                checkError(idkit.getLib().IEngine_GetCustomData(user, result, resultSize));
                return result;
            }

        }, userLock.readLock());
    }

    /**
     * Sets user-defined finger position to stored fingerprint.
     *
     * @param index Internal index in USER structure.
     * @param position User defined finger position.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setFingerPosition(final int index, final FingerPosition position) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Finger positions are sent by toInteger(), not by ordinal().
                checkError(IDKit.getLib().IEngine_SetFingerPosition(user, index, position.toInteger()));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Returns position of the stored finger.
     *
     * @param index index of fingerprint in User
     * @return position of the finger
     * @throws IDKitException thrown when there is an error during native call.
     */
    public FingerPosition getFingerPosition(final int index) throws IDKitException {
        return handleAPICall(new Callable<FingerPosition>() {

            @Override
            public FingerPosition call() throws Exception {
                IntByReference fingerPosition = new IntByReference();
                checkError(idkit.getLib().IEngine_GetFingerPosition(user, index, fingerPosition));
                // The code read back is converted with FingerPosition.toFingerprintPosition, while
                // writes send toInteger().
                return FingerPosition.toFingerprintPosition(fingerPosition.getValue());
            }

        }, userLock.readLock());
    }

    /**
     * Check if stored fingerprint has an image.
     *
     * @param index index of fingerprint in User
     * @return if stored fingerprint has an image.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public boolean fingerprintImageExists(final int index) throws IDKitException {
        return handleAPICall(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                IntByReference hasImage = new IntByReference();
                checkError(idkit.getLib().IEngine_FingerprintImageExists(user, index, hasImage));
                // Only a native value of exactly 1 counts as an existing image.
                if (hasImage.getValue() == 1) {
                    return true;
                }
                return false;
            }

        }, userLock.readLock());
    }

    /**
     * Return fingerprint image.
     *
     * @param index index of fingerprint in User structure
     * @param imageFormat to which we wish to convert stored image
     * @return returns data of fingerprint image in specified format
     * @throws IDKitException thrown when there is an error during native call.
     */
    public byte[] getFingerprintImage(final int index, final ImageFormat imageFormat) throws IDKitException {
        return handleAPICall(new Callable<byte[]>() {

            @Override
            public byte[] call() throws Exception {
                IntByReference resultSize = new IntByReference();
                // Same size-then-fill pattern as getCustomData, but a size of 0 gives an empty
                // array here. ImageFormat is passed by ordinal(), so the order of its constants
                // must match the codes the native side expects.
                checkError(idkit.getLib().IEngine_GetFingerprintImage(user, index, imageFormat.ordinal(), null, resultSize));
                byte[] result = new byte[resultSize.getValue()];
                checkError(idkit.getLib().IEngine_GetFingerprintImage(user, index, imageFormat.ordinal(), result, resultSize));
                return result;
            }

        }, userLock.readLock());
    }

    /**
     * Saves fingerprint image to File.
     *
     * @param index index of fingerprint in User structure
     * @param imageFormat to which we wish to convert stored image
     * @param savePath where this shall be saved
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void saveFingerprintImage(final int index, final ImageFormat imageFormat, final String savePath) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Held under the read lock, because writing the image to a file only reads this
                // User.
                checkError(idkit.getLib().IEngine_SaveFingerprintImage(user, index, imageFormat.ordinal(), savePath));
                return null;
            }

        }, userLock.readLock());
    }

    /**
     * Retrieves quality of stored fingerprint.
     *
     * @param index position of fingerprint data in User
     * @return quality of the fingerprint
     * @throws IDKitException thrown when there is an error during native call.
     */
    public int getFingerprintQuality(final int index) throws IDKitException {
        return handleAPICall(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                IntByReference quality = new IntByReference();
                checkError(idkit.getLib().IEngine_GetFingerprintQuality(user, index, quality));
                return quality.getValue();
            }

        }, userLock.readLock());
    }

    /**
     * Retrieves quality of stored face.
     *
     * @param index position of face data in User structure
     * @return quality of the face
     * @throws IDKitException thrown when there is an error during native call.
     */
    public int getFaceQuality(final int index) throws IDKitException {
        return handleAPICall(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                IntByReference quality = new IntByReference();
                checkError(idkit.getLib().IEngine_GetFaceQuality(user, index, quality));
                return quality.getValue();
            }

        }, userLock.readLock());
    }

    /**
     * Retrieves quality of stored iris.
     *
     * @param index position of iris data in User structure
     * @return quality of the iris
     * @throws IDKitException thrown when there is an error during native call.
     */
    public int getIrisQuality(final int index) throws IDKitException {
        return handleAPICall(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                IntByReference quality = new IntByReference();
                checkError(idkit.getLib().IEngine_GetIrisQuality(user, index, quality));
                return quality.getValue();
            }

        }, userLock.readLock());
    }

    /**
     * Sets iris position in user structure.
     *
     * @param index index of iris in User structure
     * @param position position of iris eye
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void setIrisPosition(final int index, final IrisPosition position) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                checkError(idkit.getLib().IEngine_SetIrisPosition(user, index, position.ordinal()));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Returns iris position from User.
     *
     * @param index index of iris eye in User
     * @return iris position
     * @throws IDKitException thrown when there is an error during native call.
     */
    public IrisPosition getIrisPosition(final int index) throws IDKitException {
        return handleAPICall(new Callable<IrisPosition>() {

            @Override
            public IrisPosition call() throws Exception {
                IntByReference irisEyePosition = new IntByReference();
                checkError(idkit.getLib().IEngine_GetIrisPosition(user, index, irisEyePosition));
                // The native value is used as an index into IrisPosition.values(), so the enum
                // constants must stay in native order. A value outside that range throws
                // ArrayIndexOutOfBoundsException, which handleAPICall reports as IDKitException.
                return IrisPosition.values()[irisEyePosition.getValue()];
            }

        }, userLock.readLock());
    }

    /**
     * Returns count of stored fingerprints in User.
     *
     * @return fingerprint count
     * @throws IDKitException thrown when there is an error during native call.
     */
    public int getFingerprintCount() throws IDKitException {
        return handleAPICall(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                IntByReference count = new IntByReference();
                checkError(idkit.getLib().IEngine_GetFingerprintCount(user, count));
                return count.getValue();
            }

        }, userLock.readLock());
    }

    /**
     * Returns count of stored faces in User.
     *
     * @return face count
     * @throws IDKitException thrown when there is an error during native call.
     */
    public int getFaceCount() throws IDKitException {
        return handleAPICall(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                IntByReference count = new IntByReference();
                checkError(idkit.getLib().IEngine_GetFaceCount(user, count));
                return count.getValue();
            }

        }, userLock.readLock());
    }

    /**
     * Returns count of stored irises in User.
     *
     * @return iris count
     * @throws IDKitException thrown when there is an error during native call.
     */
    public int getIrisCount() throws IDKitException {
        return handleAPICall(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                IntByReference count = new IntByReference();
                checkError(idkit.getLib().IEngine_GetIrisCount(user, count));
                return count.getValue();
            }

        }, userLock.readLock());
    }

    /**
     * Retrieves minutia image of stored fingerprint.
     *
     * @param index position of fingerprint in User structure
     * @param imageFormat format of the returned image
     * @return minutia image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public byte[] getMinutiaeImage(final int index, final ImageFormat imageFormat) throws IDKitException {
        return handleAPICall(new Callable<byte[]>() {

            @Override
            public byte[] call() throws Exception {
                IntByReference resultSize = new IntByReference();
                // The size query and the fill both use the same index and format, under one read
                // lock.
                checkError(idkit.getLib().IEngine_GetMinutiaeImage(user, index, imageFormat.ordinal(), null, resultSize));
                byte[] result = new byte[resultSize.getValue()];
                checkError(idkit.getLib().IEngine_GetMinutiaeImage(user, index, imageFormat.ordinal(), result, resultSize));
                return result;
            }

        }, userLock.readLock());
    }

    /**
     * Retrieves resize ratio of fingerprint image.
     *
     * @param index position of fingerprint in User structure
     * @see #getMinutiaePoints(int index)
     * @return resize ratio of fingerprint image.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public int getFingerprintResizeRatio(final int index) throws IDKitException {
        return handleAPICall(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                IntByReference quality = new IntByReference();
                checkError(idkit.getLib().IEngine_GetFingerprintResizeRatio(user, index, quality));
                return quality.getValue();
            }

        }, userLock.readLock());
    }

    /**
     * Saves minutia image to specified file.
     *
     * @param index position of fingerprint in User structure
     * @param imageFormat format of the saved image
     * @param imagePath path to save minutia image
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void saveMinutiaeImage(final int index, final ImageFormat imageFormat, final String imagePath) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // Read lock, like saveFingerprintImage: only stored data is written out.
                checkError(idkit.getLib().IEngine_SaveMinutiaeImage(user, index, imageFormat.ordinal(), imagePath));
                return null;
            }

        }, userLock.readLock());
    }

    /**
     * Attach fingerprint image to existing fingerprint in {@link User}.
     *
     * @param index position of fingerprint in User structure
     * @param imageData fingerprint image data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void attachFingerprintImage(final int index, final byte[] imageData) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // The image is passed without a length, so the native side reads its size from the
                // data.
                checkError(idkit.getLib().IEngine_AttachFingerprintImage(user, index, imageData));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Exports User (biometric template data) in required template format.
     *
     * @param exportFormat format of the exported template
     * @return exported template data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public byte[] exportUserTemplate(final TemplateFormat exportFormat) throws IDKitException {
        return handleAPICall(new Callable<byte[]>() {

            @Override
            public byte[] call() throws Exception {
                IntByReference resultSize = new IntByReference();
                // TemplateFormat is passed by ordinal(), so reordering its constants changes the
                // format that is requested.
                checkError(idkit.getLib().IEngine_ExportUserTemplate(user, exportFormat.ordinal(), null, resultSize));
                byte[] result = new byte[resultSize.getValue()];
                checkError(idkit.getLib().IEngine_ExportUserTemplate(user, exportFormat.ordinal(), result, resultSize));
                return result;
            }

        }, userLock.readLock());
    }

    /**
     * Returns saved face template data.
     *
     * @param index index of face in User
     * @return face template data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public byte[] getFaceTemplate(final int index) throws IDKitException {
        return handleAPICall(new Callable<byte[]>() {

            @Override
            public byte[] call() throws Exception {
                IntByReference resultSize = new IntByReference();
                checkError(idkit.getLib().IEngine_GetFaceTemplate(user, index, null, resultSize));
                byte[] result = new byte[resultSize.getValue()];
                checkError(idkit.getLib().IEngine_GetFaceTemplate(user, index, result, resultSize));
                return result;
            }

        }, userLock.readLock());
    }

    /**
     * Returns saved iris template data.
     *
     * @param index index of iris eye template in User structure
     * @return iris template data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public byte[] getIrisTemplate(final int index) throws IDKitException {
        return handleAPICall(new Callable<byte[]>() {

            @Override
            public byte[] call() throws Exception {
                IntByReference resultSize = new IntByReference();
                checkError(idkit.getLib().IEngine_GetIrisTemplate(user, index, null, resultSize));
                byte[] result = new byte[resultSize.getValue()];
                checkError(idkit.getLib().IEngine_GetIrisTemplate(user, index, result, resultSize));
                return result;
            }

        }, userLock.readLock());
    }
    

    
    /**
     * Saves inner user data to memory buffer.
     *
     * @see #deserializeUser(byte[], IDKit)
     *
     * @param copyImage whether image should be stored in user or not
     *
     * @return byte array with serialized User
     * @throws IDKitException thrown when there is an error during native call.
     */
    public byte[] serializeUser(final boolean copyImage) throws IDKitException {
        return handleAPICall(new Callable<byte[]>() {

            @Override
            public byte[] call() throws Exception {
                final byte shallowCopy = (byte) (copyImage ? 1 : 0);
                IntByReference resultSize = new IntByReference();
                // The flag is 1 when images should be kept in the serialized data, 0 otherwise.
                // The size query and the fill use the same flag, so the buffer size fits the data.
                checkError(idkit.getLib().IEngine_SerializeUser(user, shallowCopy, null, resultSize));
                byte[] result = new byte[resultSize.getValue()];
                checkError(idkit.getLib().IEngine_SerializeUser(user, shallowCopy, result, resultSize));
                return result;
            }

        }, userLock.readLock());
    }

    /**
     * Parses stream (byte array) and save inner data to User. You can use this method if you have
     * serialized user stored somewhere.
     *
     * @see #serializeUser(boolean)
     *
     * @param source serialized user data
     * @param idkit initialized IDKit instance. 
     *
     * @return new User based on serializeUser data
     * @throws IDKitException thrown when there is an error during native call.
     */
    public static User deserializeUser(byte[] source, IDKit idkit) throws IDKitException {
        // This static method does not go through handleAPICall for the deserialize call. That call
        // runs without the user's lock and without select(), while the constructor selects the
        // instance only for creating the native user. The new User is not shared yet, so no other
        // thread can reach it.
        User user = new User(idkit);
        // The source buffer is passed without a length, as in importUserTemplate.
        checkError(IDKit.getLib().IEngine_DeserializeUser(user.getUserPointer(), source));
        return user;
    }

    /**
     * Converts buffer into biometric template data. Make sure that the buffer has the same format as the
     * templateFormat enumerator.
     *
     * @param templateFormat format that we wish to import.
     * @param source source buffer with template data to be imported
     * @throws IDKitException thrown when there is an error during native call.
     */
    public void importUserTemplate(final TemplateFormat templateFormat, final byte[] source) throws IDKitException {
        handleAPICall(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // The source buffer is passed without a length, so the native side reads the
                // format from the data itself.
                checkError(idkit.getLib().IEngine_ImportUserTemplate(user, templateFormat.ordinal(), source));
                return null;
            }

        }, userLock.writeLock());
    }

    /**
     * Retrieves minutia points from User.
     *
     * @param index index of fingerprint data in User
     * @return array of minutia points.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public MinutiaPoint[] getMinutiaePoints(final int index) throws IDKitException {
        return handleAPICall(new Callable<MinutiaPoint[]>() {

            @Override
            public MinutiaPoint[] call() throws Exception {
                IntByReference quality = new IntByReference();
                checkError(idkit.getLib().IEngine_GetMinutiaePoints(user, index, quality, null));
                // The first call, with a null array, only fills the count. A count of 0 returns an
                // empty array without a second native call.
                if (quality.getValue() == 0) {
                    return new MinutiaPoint[0];
                }
                IENGINE_MINUTIAE[] points = new IENGINE_MINUTIAE[quality.getValue()];
                // The second call gets an array of exactly the reported count, and the result is
                // built element by element from it.
                checkError(idkit.getLib().IEngine_GetMinutiaePoints(user, index, quality, points));
                MinutiaPoint[] result = new MinutiaPoint[quality.getValue()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = new MinutiaPoint(points[i].angle, points[i].x, points[i].y, points[i].type, points[i].quality);
                }
                return result;
            }

        }, userLock.readLock());
    }

    /**
     * Retrieves deltas and core points from User.
     *
     * @param index position of fingerprint in User
     * @see #getMinutiaePoints(int index)
     * @return array of critical points.
     * @throws IDKitException thrown when there is an error during native call.
     */
    public CriticalPoint[] getDeltasAndCores(final int index) throws IDKitException {
        return handleAPICall(new Callable<CriticalPoint[]>() {

            @Override
            public CriticalPoint[] call() throws Exception {
                IntByReference quality = new IntByReference();
                // The native side is given a fixed array of 16 slots in one call, with no size
                // query first. The count it returns sizes the result, and result element i is
                // built from slot i.
                IENGINE_CRITICAL_POINT[] points = new IENGINE_CRITICAL_POINT[16];
                checkError(idkit.getLib().IEngine_GetDeltasAndCores(user, index, quality, points));
                CriticalPoint[] result = new CriticalPoint[quality.getValue()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = new CriticalPoint(points[i].angle, points[i].x, points[i].y, points[i].type);
                }
                return result;
            }

        }, userLock.readLock());
    }

    /**
     * Returns native pointer to User structure in memory.
     *
     * @return Pointer to User
     */
    Pointer getUserPointer() {
        return user;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs close() when the garbage collector finalizes this object.
        close();
        super.finalize();
    }

    /**
     * Destroys internal User structure resources. After this instance of User cannot be used any longer.
     *
     */
    @Override
    public void close() throws IOException {
        // The write lock makes close wait until every running call has released its lock. A second
        // close throws IllegalStateException from checkOpened rather than returning quietly.
        userLock.writeLock().lock();
        try {
            checkOpened();
            if (!isClosed) {
                // The flag is set before the native free, so the object counts as closed even when
                // IEngine_FreeUser reports an error.
                isClosed = true;
                checkError(IDKit.getLib().IEngine_FreeUser(user));
         
            }
        } catch (IDKitException ex) {
            // close() may only throw IOException, so a native error is rethrown unchecked as
            // RuntimeException.
            throw new RuntimeException(ex);
        } finally {
            userLock.writeLock().unlock();
        }
    }

    /**
     * Returns user tags.
     *
     * @return tags that users stores
     * @throws IDKitException thrown when there is an error during native call.
     */
    public UserTags getTags() throws IDKitException {
        return handleAPICall(new Callable<UserTags>() {

            @Override
            public UserTags call() throws Exception {
                // The returned view is an inner class, so it keeps this User reachable. Each of
                // its methods locks and checks separately, so every method on the view throws
                // after this User is closed, even though getTags itself succeeded.
                return new InnerUserTags();
            }

        }, userLock.readLock());
    }

    private class InnerUserTags extends UserTags {

        @Override
        public String getStringValue(final String name) throws IDKitException {
            // The null check happens before handleAPICall, so a null name gives a plain
            // NullPointerException rather than an IDKitException.
            if (name == null) {
                throw new NullPointerException();
            }
            return handleAPICall(new Callable<String>() {

                @Override
                public String call() throws Exception {
                    IntByReference hasTag = new IntByReference();
                    checkError(idkit.getLib().IEngine_HasTag(user, name, hasTag));
                    // A missing tag returns null without asking for its size. The size query and
                    // the read below run under the same read lock.
                    if (hasTag.getValue() == 1) {
                        IntByReference size = new IntByReference();
                        checkError(idkit.getLib().IEngine_GetStringTag(user, name, null, size));
                        byte[] bytes = new byte[size.getValue()];
                        checkError(idkit.getLib().IEngine_GetStringTag(user, name, bytes, size));
                        // Native.toString stops at the first zero byte and decodes with JNA's
                        // default encoding.
                        return Native.toString(bytes);

                    }
                    return null;
                }

            }, userLock.readLock());
        }

        @Override
        protected boolean hasTag(final String tag) throws IDKitException {
            // Same rule as getStringValue: null is rejected before any lock is taken, and the
            // NullPointerException is thrown unwrapped.
            if (tag == null) {
                throw new NullPointerException();
            }
            return handleAPICall(new Callable<Boolean>() {

                @Override
                public Boolean call() throws Exception {
                    IntByReference hasTag = new IntByReference();
                    checkError(idkit.getLib().IEngine_HasTag(user, tag, hasTag));
                    // Only a native value of exactly 1 means the tag exists.
                    return hasTag.getValue() == 1;
                }

            }, userLock.readLock());
        }

        @Override
        protected void setStringValue(final String tagName, final String tagValue) throws IDKitException {
            // Both name and value must be non-null here. setTag on User passes its arguments to
            // the native call without this check.
            if (tagName == null || tagValue == null) {
                throw new NullPointerException();
            }
            handleAPICall(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    checkError(idkit.getLib().IEngine_SetStringTag(user, tagName, tagValue));
                    return null;
                }

            }, userLock.writeLock());
        }

        @Override
        protected void clearTag(final String tag) throws IDKitException {
            // A null tag name throws unwrapped before the write lock is taken.
            if (tag == null) {
                throw new NullPointerException();
            }
            handleAPICall(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    checkError(idkit.getLib().IEngine_ClearTag(user, tag));
                    return null;
                }

            }, userLock.writeLock());
        }

        @Override
        protected int getTagCount() throws IDKitException {
            return handleAPICall(new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    IntByReference tagCount = new IntByReference();
                    checkError(idkit.getLib().IEngine_GetTagCount(user, tagCount));
                    return tagCount.getValue();
                }

            }, userLock.readLock());
        }

        @Override
        protected String getTagName(final int index) throws IDKitException {
            return handleAPICall(new Callable<String>() {

                @Override
                public String call() throws Exception {
                    IntByReference resultSize = new IntByReference();
                    // Size-then-fill pattern under one read lock. The bytes are turned into a
                    // String up to the first zero byte.
                    checkError(idkit.getLib().IEngine_GetTagName(user, index, null, resultSize));
                    byte[] tagName = new byte[resultSize.getValue()];
                    checkError(idkit.getLib().IEngine_GetTagName(user, index, tagName, resultSize));
                    return Native.toString(tagName);
                }

            }, userLock.readLock());
        }

    }

    /**
     * Converts array of {@link MinutiaPoint}s to array of
     * {@link IENGINE_MINUTIAE} structures.
     */
    private IENGINE_MINUTIAE[] convert(final MinutiaPoint[] minutiae) {
        // An empty input becomes a null pointer, and callers still pass length 0 alongside it. A
        // null input throws NullPointerException here, which handleAPICall wraps into
        // IDKitException.
        if (minutiae.length == 0) {
            return null;
        }
        final IENGINE_MINUTIAE[] tmpIENGINE = new IENGINE_MINUTIAE[minutiae.length];
        final IENGINE_MINUTIAE sampleIENGINEMinutiae = new IENGINE_MINUTIAE();
        // toArray allocates the structures in one contiguous native block, which is the layout JNA
        // needs to pass an array of structures. The copy only moves them into an array of the
        // concrete element type.
        System.arraycopy(sampleIENGINEMinutiae.toArray(tmpIENGINE.length), 0, tmpIENGINE, 0, tmpIENGINE.length);
        for (int i = 0; i < minutiae.length; i++) {
            // Narrowing casts keep only the low bits. An x of 40000 becomes -25536 as a short. An
            // angle of 200 on the 0..255 scale becomes the byte -56, which has the same 8 bits,
            // 0xC8.
            tmpIENGINE[i].x = (short) minutiae[i].getX();
            tmpIENGINE[i].y = (short) minutiae[i].getY();
            tmpIENGINE[i].angle = (byte) minutiae[i].getAngle256();
            tmpIENGINE[i].quality = (byte) minutiae[i].getQuality();
            // The type is 1 when isEnding() is true, otherwise 0.
            tmpIENGINE[i].type = (byte) (minutiae[i].isEnding() ? 1 : 0);
        }
        return tmpIENGINE;

    }

  
    /**
     * Hook called on every API call of this User. Subclasses may override it to keep the inner user alive.
     */
    protected void keepAlive() {
    }

     

    /**
     * Stores image of single image frame to specified User position. Call
     * store image in increasing order, that is for single detected finger it could
     * look like this:
     *
     * <table border="1"> <tr><th> User index </th><th> User storage </th></tr>
     * <tr><td> 1. </td><td> frame 1 </td></tr> <tr><td> 2. </td><td> frame
     * 2 </td></tr> <tr><td> ... </td><td> ... </td></tr> <tr><td> 8.
     * </td><td> frame 8 </td></tr> </table>
     *
     * @param position position of fingerprint
     * @param image image of fingerprint
     * @param width image width
     * @param height image height
     * @param bits bits per pixel
     * @param ppi image resolution
     * @throws IDKitException thrown when there is an error during native call.
     */
    @Deprecated
    public void addMultiScaleFingerprint(final FingerPosition position, final byte[] image, final int width,
            final int height, final int bits, final int ppi) throws IDKitException {

        // This method does not use handleAPICall. There is no select() call, and exceptions are
        // not wrapped, so a null image gives a plain NullPointerException. Locking before
        // checkOpened still keeps close() from running between the check and the native call.
        userLock.writeLock().lock();
        try {
            checkOpened();
            checkError(IDKit.getLib().IEngine_AddMultiScaleFingerprint(user, position.toInteger(), image, image.length, width, height, bits, ppi));
            // The hook runs only after the native call succeeded, unlike in handleAPICall, where
            // it runs before the call.
            keepAlive();
        } finally {
            userLock.writeLock().unlock();
        }

    }

       

    
}
