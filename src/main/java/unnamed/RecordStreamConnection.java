/*
 * StreamConnection over record 1 of a named RecordStore. openInputStream copies that record into
 * memory and closes the store. Output collects in memory and is written only by close, which
 * overwrites record 1 or adds the first record. Each stream kind can be opened once until close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStreamConnection implements StreamConnection {

    private String recordName;
    private ByteArrayInputStream inputBuffer;
    private ByteArrayOutputStream outputBuffer;

    public RecordStreamConnection(String recordName) {
        this.recordName = recordName;
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(this.openInputStream());
    }

    public InputStream openInputStream() throws IOException {
        RecordStore rs = null;

        // A second input open before close throws the same exception as a missing record.
        if (this.inputBuffer != null) {
            throw new RecordMissingException();
        }

        try {
            // false means a missing store is not created; its RecordStoreException becomes
            // RecordMissingException.
            rs = RecordStore.openRecordStore(this.recordName, false);
            if (rs.getNumRecords() <= 0) {
                throw new RecordMissingException();
            }

            // The returned stream holds a copy of the record, so it stays readable after the store
            // closes below.
            this.inputBuffer = new ByteArrayInputStream(rs.getRecord(1));
        } catch (RecordStoreException e) {
            throw new RecordMissingException();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

        }

        return this.inputBuffer;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(this.openOutputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        if (this.outputBuffer != null) {
            throw new IOException("already created OutputStream for RecordStore");
        } else {
            this.outputBuffer = new ByteArrayOutputStream(1024);
            return this.outputBuffer;
        }
    }

    public void close() throws IOException {
        if (this.inputBuffer != null) {
            try {
                this.inputBuffer.close();
            } catch (Throwable ignored) {
            }

            this.inputBuffer = null;
        }

        if (this.outputBuffer != null) {
            RecordStore rs = null;

            try {
                // true creates the store on the first save.
                rs = RecordStore.openRecordStore(this.recordName, true);
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, this.outputBuffer.toByteArray(), 0, this.outputBuffer.size());
                } else {
                    rs.addRecord(this.outputBuffer.toByteArray(), 0, this.outputBuffer.size());
                }
            } catch (RecordStoreException e) {
                // A store failure is surfaced as an IOException with the original message text.
                throw new IOException(e.toString());
            } finally {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception ignored) {
                    }

                    rs = null;
                    this.outputBuffer = null;
                }

            }

            this.outputBuffer = null;
        }

    }
}
