/*
 * Pairs a fingerprint template with the user id it belongs to. ConvertToFmdArray copies the
 * templates into an array in list order, so an index into the array identifies the same entry in
 * the list.
 */
package com.melbevio.xpressentry.classes.fingerprint;

import com.digitalpersona.uareu.Fmd;

import java.util.ArrayList;

public class FmdAndUserId {

    Fmd m_Fmd;
    int m_user_id;

    public FmdAndUserId(Fmd fmd, int user_id)
    {
        m_Fmd = fmd;
        m_user_id = user_id;
    }

    public int getUserId(){return m_user_id;}
    public Fmd getFmd () {return m_Fmd;}

    static public Fmd[] ConvertToFmdArray(ArrayList<FmdAndUserId> arrayList)
    {
        Fmd[] array = new Fmd[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            array[i] = arrayList.get(i).getFmd();
        }
        return array;
    }
}
