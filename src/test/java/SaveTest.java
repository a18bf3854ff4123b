import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Settings and progress are kept in the record store "PG09" and read back at the next start. */
public class SaveTest {
    @Test
    public void settingsAndGoldSurviveASaveAndTheNextStart() throws Exception {
        Phone.toMainMenu();
        Phone.field("difficulty").set(null, 2);
        Phone.field("goldBalance").set(null, 1234);
        Phone.callOn("GameRenderer", "persistState", true);
        Phone.field("difficulty").set(null, 0);
        Phone.callOn("GameRenderer", "persistState", false);
        assertEquals("load reads the saved setting", 2, Phone.i("difficulty"));
        assertEquals(1234, Phone.i("goldBalance"));

        Phone.restart();
        Phone.toMainMenu();
        assertEquals("the next start reads the record", 2, Phone.i("difficulty"));
        assertEquals(1234, Phone.i("goldBalance"));

        // A record of another version or size is ignored.
        Phone.field("difficulty").set(null, 1);
        byte[] record = record(null);
        record[0] = 2;
        record(record);
        Phone.callOn("GameRenderer", "persistState", false);
        assertEquals("wrong version ignored", 1, Phone.i("difficulty"));
        byte[] longer = new byte[record.length + 1];
        longer[0] = 3;
        record(longer);
        Phone.callOn("GameRenderer", "persistState", false);
        assertEquals("wrong size ignored", 1, Phone.i("difficulty"));
    }

    /** Reads the one record of "PG09" or, given bytes, overwrites it. */
    private static byte[] record(byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("PG09", false);
        RecordEnumeration re = rs.enumerateRecords(null, null, false);
        int id = re.nextRecordId();
        if (data != null) rs.setRecord(id, data, 0, data.length);
        byte[] r = rs.getRecord(id);
        re.destroy();
        rs.closeRecordStore();
        return r;
    }
}
