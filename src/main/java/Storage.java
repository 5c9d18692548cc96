/*
 * Keeps settings in a fixed-size byte array and mirrors it into record 1 of a named record store.
 * Values set before open are defaults that saved bytes replace; set with save writes the whole
 * array, adding the record when the store is empty.
 */
import javax.microedition.rms.RecordStore;

// beállítások egy rekordban: 0 világ, 1 radar, 2 célkereszt, 3 nehézség, 4 felbontás, 5 hang
class Storage
{
    String name;
    byte data[];
    RecordStore rs;

    Storage(String name, int size)
    {
        this.name = name;
        data = new byte[size];
    }

    void open()
    {
        try {
            rs = RecordStore.openRecordStore(name,true);
            if (rs.getNumRecords() > 0) { // mentett értékek az alapokra
                byte b[] = rs.getRecord(1);
                // Math.min lets a stored record shorter or longer than the array be copied without
                // overflow.
                System.arraycopy(b,0,data,0,Math.min(b.length,data.length));
            }
        } catch(Exception e) {}
    }

    void set(int i, byte b, boolean save)
    {
        data[i] = b;
        if (save) try {
            if (rs.getNumRecords() == 0) rs.addRecord(data,0,data.length); else rs.setRecord(1,data,0,data.length);
        } catch(Exception e) {}
    }

    byte get(int i)
    {
        return data[i];
    }
}
