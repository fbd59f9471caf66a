/*
 * Tests file upload and download through AppServerManager against the registered PushServerStub.
 * Storage callbacks carry no request id, so the Recorder files them under the path string. Each
 * test therefore awaits the source path for an upload and the destination path for a download. The
 * round trip checks that the downloaded bytes equal the uploaded ones. The failure test expects
 * 404 with no file written for an unknown file id, and RESULT_IO_ERROR for a source that does not
 * exist.
 */
package com.miledor.minerva.appserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miledor.minerva.appserver.storagehandler.StorageHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

class FileStorageTest {

    @TempDir
    Path mDir;

    @Test
    void uploadedFileDownloadsWithTheSameBytes() throws Exception {
        StandIn.register();
        byte[] bytes = {0, 1, 2, (byte) 0xff, 'a'};
        Path src = Files.write(mDir.resolve("src.bin"), bytes);
        Path dst = mDir.resolve("dst.bin");

        AppServerManager.getInstance().uploadFile(src);
        Object[] uploaded = StandIn.RECORDER.await(src.toString());
        assertEquals(1, uploaded[1]);

        // uploaded[2] is the file id the upload reported; the download fetches by that id.
        AppServerManager.getInstance().downloadFile((String) uploaded[2], dst);
        assertEquals(1, StandIn.RECORDER.await(dst.toString())[1]);
        assertArrayEquals(bytes, Files.readAllBytes(dst));
    }

    @Test
    void unknownFileIdAndUnreadablePathFail() throws Exception {
        StandIn.register();
        Path dst = mDir.resolve("none.bin");
        Path missing = mDir.resolve("missing.bin");

        AppServerManager.getInstance().downloadFile("no-such-file", dst);
        AppServerManager.getInstance().uploadFile(missing);

        assertEquals(404, StandIn.RECORDER.await(dst.toString())[1]);
        assertEquals(false, Files.exists(dst));
        assertEquals(StorageHandler.RESULT_IO_ERROR, StandIn.RECORDER.await(missing.toString())[1]);
    }
}
