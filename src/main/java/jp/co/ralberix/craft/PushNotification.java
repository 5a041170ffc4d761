/*
 * Holds one push notification as plain values: server-side id, subject, target URL, sent time as
 * text, and a read flag stored as an int. Getters read them back.
 */
package jp.co.ralberix.craft;

class PushNotification {

    private int id_server_side;
    private int is_read;
    private String subject;
    private String url;
    private String sent_at;

    /**
     * The parameter order differs from the field order: is_read comes last.
     */
    PushNotification ( int id_server_side, String subject, String url, String sent_at, int is_read ) {
        this.id_server_side = id_server_side;
        this.subject = subject;
        this.url = url;
        this.sent_at = sent_at;
        this.is_read = is_read;
    }

    public int getId() {
        return id_server_side;
    }


    String getSubject() {
        return subject;
    }


    String getSent_at() {
        return sent_at;
    }

    int getIs_read() {
        return is_read;
    }

    public String getUrl() { return url; }

}
