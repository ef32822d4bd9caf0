/*
 * Column lists for the phone and email contact queries, in the same order so merged rows read
 * alike: 0 id, 1 contact id, 2 type, 3 number or address, 4 custom label, 5 name, 6 MIME type, 7
 * phonetic name.
 */
package jp.ne.talsalin.mail.ui;

public interface ContactProjection {
  String[] PHONE_PROJECTION = new String[] { "_id",
      "contact_id",
      "data2", // type
      "data1", // number
      "data3", // custom label
      "display_name",
      "mimetype",
      "phonetic_name",
  };
  String[] EMAIL_PROJECTION = new String[] { "_id",
      "contact_id",
      "data2", // type
      "data1", // address
      "data3", // custom label
      "display_name",
      "mimetype",
      "phonetic_name",
  };
}
