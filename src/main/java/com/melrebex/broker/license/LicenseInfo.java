/*
 * Holds a license's expiry, id and description and writes them as a versioned stream record.
 * serialize derives dueTime from the date string before writing. deserialize reads the same fields
 * back but not the date, and isValide and isUnlimited judge dueTime. generateLicense records a new
 * instance, encrypts the bytes with a TwoFish key built from a key string, and writes an encrypted
 * checksum block to a second stream.
 */
package com.melrebex.broker.license;

import com.melrebex.broker.crypt.EncKey;
import com.melrebex.broker.crypt.TwoFish;
import com.melrebex.broker.io.SerializeCodecs;
import com.melrebex.broker.io.StreamSerializableImpl;
import com.melrebex.broker.io.serialize.StreamSerializer;
import com.melrebex.broker.lang.ResourceContext;
import com.melrebex.broker.util.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final public class LicenseInfo extends StreamSerializableImpl{
    
    /**
     * Written first by serialize; deserialize accepts only this value and throws for any other.
     */
    private static final int VERSION_1 = 0;
    final int version;
    
    /**
     * Any negative value, such as this start value, makes serialize derive it from date; 0 means
     * no limit.
     */
    long dueTime = Long.MIN_VALUE;
    
    public LicenseInfo(){
        this.version = VERSION_1;
    }
    
    public final void deserialize(InputStream in) throws IOException {
        // A local read of the version; the final field keeps its constructor value.
        int version = SerializeCodecs.decodeInteger(in);
        switch(version){
        case VERSION_1:
            dueTime = SerializeCodecs.decodeLong(in);
            id = SerializeCodecs.decodeString(in);
            desc = SerializeCodecs.decodeString(in);
            break;
        default:
            throw new RuntimeException(ResourceContext.getBundledMessage("invalid.version", String.valueOf(version)));
        }
    }

    public final void serialize(OutputStream out) throws IOException {
        SerializeCodecs.encodeInteger(version, out);
        // An all-zero date maps to 0, meaning unlimited, and is checked first so it never reaches
        // the date parser. Otherwise a negative dueTime with a date set is parsed with the
        // YYYYMMDD pattern, and a dueTime that is already set is kept.
        if("00000000".equalsIgnoreCase(this.date)) this.dueTime = 0L;
        if(dueTime < 0 && this.date != null)
            dueTime = DateUtil.toLong(DateUtil.YYYYMMDD, this.date);
        SerializeCodecs.encodeLong(this.dueTime, out);
        SerializeCodecs.encodeString(this.id, out);
        SerializeCodecs.encodeString(this.desc, out);
    }
    
    /**
     * 해당 Licence 의 Due Time을 long 형태로 제공한다.
     * 만일 이 값이 0이면 제한 없는 License 이다.
     * @return
     */
    public final long getDueTime(){ return dueTime; }
    
    /**
     * 해당 라이센스는 정상적인 버전인가?
     * @return
     */
    public final boolean isValide(){
        if(dueTime == 0) return true;
        // True only while the current time is before dueTime, so an instance whose dueTime stays
        // at Long.MIN_VALUE is always invalid.
        return ((System.currentTimeMillis() >= dueTime) ? false: true);
    }
    
    /**
     * 최대 유효기간이 없는 상태이면 true else false(제한 기간이 있음)
     * @return
     */
    public final boolean isUnlimited(){
        if(dueTime == 0) return true;
        return false;
    }
    
    String date = null;
    public final String getDate() {
        return date;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    String id = null;
    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    String desc = null;
    public final String getDesc() {
        return desc;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }
    
    public final static void generateLicense(String key, OutputStream out, OutputStream checkSum, String id, String desc, String date) throws Throwable{
        LicenseInfo info = new LicenseInfo();
        info.setDate(date);
        info.setId(id);
        info.setDesc(desc);
        ByteArrayOutputStream bArray = new ByteArrayOutputStream();
        StreamSerializer.record(bArray, info);
        byte[] b = bArray.toByteArray();
        ByteArrayInputStream in = new ByteArrayInputStream(b);
        EncKey pKey = TwoFish.getInstance().generateKey(key);
        // Encrypts exactly the recorded bytes, passing their count as the length.
        TwoFish.getInstance().encryptStream(pKey, in, out, bArray.size());
        byte[] target = new byte[16];
        // Encrypts one 16-byte block from TwoFish.CHECKSUM_BYTES with the same key into target,
        // which is then written to checkSum.
        TwoFish.getInstance().blockEncrypt(TwoFish.CHECKSUM_BYTES, 0, target, 0, pKey);
        checkSum.write(target);
    }
    

}
