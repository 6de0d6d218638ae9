/*
 * Holds one processing task for JAXB mapping under the root element Tarea, keeping its ten fields
 * in JavaFX properties; each @XmlElement getter returns a plain value, and each setter swaps in a
 * new property object.
 */
package garnovio;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

//anotaciones JaXB
@XmlRootElement(name = "Tarea")

public class Tarea {

    /**
     * The no-argument constructor leaves integer properties at 0 and string properties null.
     */
    private SimpleIntegerProperty idTareas = new SimpleIntegerProperty();
    private SimpleStringProperty fechaYHora = new SimpleStringProperty();
    private SimpleStringProperty rutaDeImagenes = new SimpleStringProperty();
    /**
     * parametrosProcesamiento has no getter or setter; only the full constructor sets it and only
     * toString reads it.
     */
    private SimpleStringProperty parametrosProcesamiento = new SimpleStringProperty();
    private SimpleStringProperty usuarioDNI = new SimpleStringProperty();
    private SimpleIntegerProperty idExperimento = new SimpleIntegerProperty();
    private SimpleStringProperty estado = new SimpleStringProperty();
    private SimpleIntegerProperty numeroDeDia = new SimpleIntegerProperty();
    private SimpleIntegerProperty idCondiciones = new SimpleIntegerProperty();
    private SimpleIntegerProperty  numeroDeProbeta = new SimpleIntegerProperty();
    
//necesario proporcionar un constructor vacio
    public Tarea() {
  
    }

//constructor con todas las propiedades
    public Tarea(int fIdTareas, String fFechaYHora, String fRutaDeImagenes, String fparametrosProcesamiento, String fUsuarioDNI, int fIdExperimento, String fEstado, int fNumeroDeDia, int fIdCondiciones, int fNumeroDeProbeta) {
        // Each argument is wrapped in a fresh property, replacing the defaults created at field
        // initialisation.
        idTareas = new SimpleIntegerProperty(fIdTareas);
        fechaYHora = new SimpleStringProperty(fFechaYHora);
        rutaDeImagenes = new SimpleStringProperty(fRutaDeImagenes);
        parametrosProcesamiento = new SimpleStringProperty(fparametrosProcesamiento);
        usuarioDNI = new SimpleStringProperty(fUsuarioDNI);
        idExperimento = new SimpleIntegerProperty(fIdExperimento);
        estado = new SimpleStringProperty(fEstado);
        numeroDeDia = new SimpleIntegerProperty(fNumeroDeDia);
        idCondiciones = new SimpleIntegerProperty(fIdCondiciones);
        numeroDeProbeta = new SimpleIntegerProperty(fNumeroDeProbeta);
    }

//getters y setters
    @XmlElement
    public int getIdTareas() {
        return idTareas.get();
    }

    public void setIdTareas(int idTareas) {
        // Setters build a new property instead of calling set, so listeners or bindings on the old
        // object never see the change; the same holds for every setter below.
        this.idTareas = new SimpleIntegerProperty(idTareas);
    }
    
    @XmlElement
    public String getFechaYHora() {
        return fechaYHora.get();
    }

    public void setFechaYHora(String fFechaYHora) {
        this.fechaYHora = new SimpleStringProperty(fFechaYHora);
    }

    @XmlElement
    public String getRutaDeImagenes() {
        return rutaDeImagenes.get();
    }

    public void setRutaDeImagenes(String rutaDeImagenes) {
        this.rutaDeImagenes = new SimpleStringProperty(rutaDeImagenes);
    }

    @XmlElement
    public String getUsuarioDNI() {
        return usuarioDNI.get();
    }

    public void setUsuarioDNI(String usuarioDNI) {
        this.usuarioDNI = new SimpleStringProperty(usuarioDNI);
    }
    
    @XmlElement
    public int getIdExperimento() {
        return idExperimento.get();
    }    
    
    public void setIdExperimento(int idExperimento) {
        this.idExperimento = new SimpleIntegerProperty(idExperimento);
    }
    
    @XmlElement
    public String getEstado() {
        return estado.get();
    }
    
    public void setEstado(String estado) {
        this.estado = new SimpleStringProperty(estado);
    }

    @XmlElement
    public int getNumeroDeDia() {
        return numeroDeDia.get();
    }
    
    public void setNumeroDeDia(int numeroDeDia) {
        this.numeroDeDia = new SimpleIntegerProperty(numeroDeDia);
    }

    @XmlElement
    public int getIdCondiciones() {
        return idCondiciones.get();
    }

    public void setIdCondiciones(int idCondiciones) {
        this.idCondiciones = new SimpleIntegerProperty(idCondiciones);
    }

    @XmlElement
    public int getNumeroDeProbeta() {
        return numeroDeProbeta.get();
    }

    public String getNombreCondiciones() { 
        // Returns the single character after the last "cond_": ".../cond_3/img" gives "3", and
        // "cond_12" gives only "1". Without "cond_", lastIndexOf is -1, so the result is the
        // character at index 4; a path shorter than five characters then throws
        // StringIndexOutOfBoundsException, and a null path throws NullPointerException.
        return rutaDeImagenes.getValue().substring(rutaDeImagenes.getValue().lastIndexOf("cond_")+5, rutaDeImagenes.getValue().lastIndexOf("cond_")+6);
    }
    
    public void setNumeroDeProbeta(int numeroDeProbeta) {
        this.numeroDeProbeta = new SimpleIntegerProperty(numeroDeProbeta);
    }

    @Override
    public String toString() {
        // Prints every field, including parametrosProcesamiento; idCondiciones appears under the
        // label idCondicion.
        return "Tarea{" + "idTareas=" + idTareas.get() + ", fechaYHora=" + fechaYHora.get() + ", rutaDeImagenes=" + rutaDeImagenes.get() + ", parametrosProcesamiento=" + parametrosProcesamiento.get() + ", usuarioDNI=" + usuarioDNI.get() + ", idExperimento=" + idExperimento.get() + ", estado=" + estado.get() + ", numeroDeDia=" + numeroDeDia.get() + ", idCondicion=" + idCondiciones.get() + ", numeroDeProbeta=" + numeroDeProbeta.get() + '}';
    }
    
    public String toStringCorto(){
        // Uses the numeric idCondiciones, not getNombreCondiciones.
        return "Tarea del experimento " + idExperimento.get() + " día " + numeroDeDia.get() + " condición " + idCondiciones.get();
    }
    
}
