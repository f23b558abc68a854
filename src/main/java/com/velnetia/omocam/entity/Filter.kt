/*
 * Describes one camera filter preset: catalogue data (name, icon, LUT name, text lists, four pairs
 * of image ids) plus default adjustment levels, and makes it Parcelable. Each *Value property
 * layers a user override on top of a default, stored in SPUtil's SharedPreferences under a key
 * built from name. Overrides therefore outlive the object and are shared by every Filter with the
 * same name. Parceling carries only the constructor fields, and the overrides come back through
 * the preference store. The *Value properties sit in the class body, so equals, hashCode, copy and
 * toString ignore them.
 */
package com.velnetia.omocam.entity

import android.os.Parcel
import android.os.Parcelable
import com.velnetia.omocam.utils.SPUtil

data class Filter(
    var name: String,
    var icon: Int,
    var vip: Boolean = false,
    var shoucang: Boolean = false,

    var baoguang: Float = 0f,
    var zaodian: Float,
    var rouguang: Float,
    var sesan: Float,
    var anjiao: Float = 0.3f,
    var sewen: Float = 0f,
    var mohu: Int,
    var lutName: String,
    var type: List<String>,
    var desc: String,
    var category: List<String>,
    var keyword: List<String>,

    var image1: Int,
    var image2: Int,
    var image3: Int,
    var image4: Int,

    var image1Ori: Int,
    var image2Ori: Int,
    var image3Ori: Int,
    var image4Ori: Int,

    ) : Parcelable {

    /**
     * The catalogue's call shape (Constant.kt). grain is the default 噪点, tag and recommendedScene
     * fill category and keyword; the values Filter has no field for are not kept.
     */
    constructor(
        name: String, iconId: Int, isNeedScrollBar: Boolean, offsetX: Float = 0f, offsetY: Float,
        grain: Float, sharpness: Float, fade: Float = 0f, lutType: Int, lutName: String,
        type: List<String>, description: String, tag: List<String>, recommendedScene: List<String>,
        imgId1: Int, imgId2: Int, imgId3: Int, imgId4: Int,
        oriImgId1: Int, oriImgId2: Int, oriImgId3: Int, oriImgId4: Int,
    ) : this(
        name = name, icon = iconId, zaodian = grain, rouguang = 0f, sesan = 0f, mohu = 0,
        lutName = lutName, type = type, desc = description, category = tag, keyword = recommendedScene,
        image1 = imgId1, image2 = imgId2, image3 = imgId3, image4 = imgId4,
        image1Ori = oriImgId1, image2Ori = oriImgId2, image3Ori = oriImgId3, image4Ori = oriImgId4,
    )

    /**
     * Every read goes back to preferences under "<name>_sewen" and falls back to the sewen
     * constructor value, so the initializer and backing field only mirror the last read or write.
     * The setter's apply() updates the in-memory preferences at once and writes to disk
     * asynchronously, so a get right after a set already sees the new value.
     */
    var sewenValue = 0f
        get() {
            field = SPUtil.sp.getFloat("${name}_sewen", sewen)
            return field
        }
        set(value) {
            SPUtil.sp.edit().putFloat("${name}_sewen", value).apply()
            field = value
        }

    var zaodianValue = 0f
        get() {
            field = SPUtil.sp.getFloat("${name}_zaodian", zaodian)
            return field
        }
        set(value) {
            SPUtil.sp.edit().putFloat("${name}_zaodian", value).apply()
            field = value
        }

    /**
     * Same pattern below: for a filter named "Film" this reads key "Film_baoguang" and returns
     * baoguang until a value has been stored.
     */
    var baoguangValue = baoguang
        get() {
            field = SPUtil.sp.getFloat("${name}_baoguang", baoguang)
            return field
        }
        set(value) {
            SPUtil.sp.edit().putFloat("${name}_baoguang", value).apply()
            field = value
        }

    var rouguangValue = rouguang
        get() {
            field = SPUtil.sp.getFloat("${name}_rouguang", rouguang)
            return field
        }
        set(value) {
            SPUtil.sp.edit().putFloat("${name}_rouguang", value).apply()
            field = value
        }

    var sesanValue = sesan
        get() {
            field = SPUtil.sp.getFloat("${name}_sesan", sesan)
            return field
        }
        set(value) {
            SPUtil.sp.edit().putFloat("${name}_sesan", value).apply()
            field = value
        }

    var mohuValue = mohu
        get() {
            field = SPUtil.sp.getInt("${name}_mohu", mohu)
            return field
        }
        set(value) {
            SPUtil.sp.edit().putInt("${name}_mohu", value).apply()
            field = value
        }

    var anjiaoValue = 0.3f
        get() {
            field = SPUtil.sp.getFloat("${name}_anjiao", anjiao)
            return field
        }
        set(value) {
            SPUtil.sp.edit().putFloat("${name}_anjiao", value).apply()
            field = value
        }

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int = 0
    /**
     * Fields go out in primary-constructor order and createFromParcel reads them back by position.
     * Adding, removing or reordering a field means changing both in step, or values shift into the
     * wrong slots.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.run {
            writeString(name)
            writeInt(icon)
            // Booleans travel as 1 or 0 and come back as readInt() != 0.
            writeInt(if (vip) 1 else 0)
            writeInt(if (shoucang) 1 else 0)
            writeFloat(baoguang)
            writeFloat(zaodian)
            writeFloat(rouguang)
            writeFloat(sesan)
            writeFloat(anjiao)
            writeFloat(sewen)
            writeInt(mohu)
            writeString(lutName)
            writeStringList(type)
            writeString(desc)
            writeStringList(category)
            writeStringList(keyword)

            writeInt(image1)
            writeInt(image2)
            writeInt(image3)
            writeInt(image4)

            writeInt(image1Ori)
            writeInt(image2Ori)
            writeInt(image3Ori)
            writeInt(image4Ori)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Filter> {
            // These 24 positional arguments resolve to the primary constructor, not the catalogue
            // one. The !! calls throw only if a string or list comes back null, which
            // writeToParcel never writes for these non-null fields.
            override fun createFromParcel(source: Parcel): Filter = Filter(
                source.readString()!!,
                source.readInt(),
                source.readInt() != 0,
                source.readInt() != 0,
                source.readFloat(),
                source.readFloat(),
                source.readFloat(),
                source.readFloat(),
                source.readFloat(),
                source.readFloat(),
                source.readInt(),
                source.readString()!!,
                source.createStringArrayList()!!,
                source.readString()!!,
                source.createStringArrayList()!!,
                source.createStringArrayList()!!,

                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readInt(),

                source.readInt(),
                source.readInt(),
                source.readInt(),
                source.readInt()
            )

            override fun newArray(size: Int): Array<Filter?> = arrayOfNulls(size)
        }
    }
}
