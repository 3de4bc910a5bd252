/*
 * Mutable holder for one device's identity and its six on/off status flags. EstadoActivity fills
 * the flags from the HTTP state response and from MQTT messages, then reads them to pick icons and
 * to choose which value a toggle command sends. The setters do no validation, and every flag
 * starts false until the first update arrives.
 */
package com.quarovio.marshallvecinal;

public class Equipo {

    private int idUsuario;
    /**
     * EstadoActivity stores the device's display name here, taken from the "equipo" intent extra.
     */
    private String usuario;
    private String chipID;
    /**
     * EstadoActivity sets this by parsing the "idequipo" extra as an int, so a non-numeric extra
     * throws before the object is usable.
     */
    private int id;
    private boolean alarmaEncendida;
    private boolean panicoEncendido;
    private boolean sospechosoEncendido;
    private boolean luzEncendida;
    /**
     * True when the reported "estadowifi" value is "1"; the status screen then shows its
     * bad-connection icon instead of the normal one.
     */
    private boolean sinWIFI;
    /**
     * True when the reported "estadobateria" value is "1"; any other reported value stores false.
     */
    private boolean bateriaBaja;

    public int getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(int idUsuario) {
        this.idUsuario = idUsuario;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getChipID() {
        return chipID;
    }

    public void setChipID(String chipID) {
        this.chipID = chipID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAlarmaEncendida() {
        return alarmaEncendida;
    }

    public void setAlarmaEncendida(boolean alarmaEncendida) {
        this.alarmaEncendida = alarmaEncendida;
    }

    public boolean isPanicoEncendido() {
        return panicoEncendido;
    }

    public void setPanicoEncendido(boolean panicoEncendido) {
        this.panicoEncendido = panicoEncendido;
    }

    public boolean isSospechosoEncendido() {
        return sospechosoEncendido;
    }

    public void setSospechosoEncendido(boolean sospechosoEncendido) {
        this.sospechosoEncendido = sospechosoEncendido;
    }

    public boolean isLuzEncendida() {
        return luzEncendida;
    }

    public void setLuzEncendida(boolean luzEncendida) {
        this.luzEncendida = luzEncendida;
    }

    public boolean isSinWIFI() {
        return sinWIFI;
    }

    public void setSinWIFI(boolean sinWIFI) {
        this.sinWIFI = sinWIFI;
    }

    public boolean isBateriaBaja() {
        return bateriaBaja;
    }

    public void setBateriaBaja(boolean bateriaBaja) {
        this.bateriaBaja = bateriaBaja;
    }

}
