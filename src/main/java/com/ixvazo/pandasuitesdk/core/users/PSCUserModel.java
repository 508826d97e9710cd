/*
 * Holds a user's email, id, plan id and watermark flag, filled by reflection from a parsed map,
 * and lazily supplies the IPSCUser object for that user.
 */
package com.ixvazo.pandasuitesdk.core.users;

import com.ixvazo.pandasuitesdk.core.utils.PSCHashMapUtil;
import com.ixvazo.pandasuitesdk.external.IPSCUser;
import com.ixvazo.pandasuitesdk.external.PSCUser;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;

public class PSCUserModel
{
    private String email, id, planId;
    private Boolean isWatermark;

    private @JsonIgnore IPSCUser user;

    //<editor-fold desc=">>> Constructor">

    public PSCUserModel(final LinkedHashMap entries)
    {
        // Each declared field except user is looked up by its own name in entries, so map keys
        // must match field names exactly and values must already have the field's type; absent or
        // null values leave the field null.
        Field[] fields = PSCUserModel.class.getDeclaredFields();

        for(Field field : fields)
        {
            String fieldName = field.getName();
            if(fieldName != null && !fieldName.equals("user"))
            {
                Object value = PSCHashMapUtil.getValue(entries, field.getName());
                if (value != null)
                {
                    try {
                        field.set(this, value);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc=">>> Public methods">

    public String getEmail()
    {
        return this.email;
    }

    public String getId()
    {
        return id;
    }

    public Boolean getIsWatermark()
    {
        // A missing flag reads as false.
        return this.isWatermark != null ? this.isWatermark : false;
    }

    public String getPlanId()
    {
        return planId;
    }

    @JsonIgnore
    public IPSCUser getUser()
    {
        // Created on first request and reused; the PSCUser is built without any reference to this
        // model.
        if(this.user == null)
            this.user = new PSCUser();

        return this.user;
    }

    //</editor-fold>
}
