package garnovio;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Contiene los resultados de una imagen (nº de vivos, suma de la distancia de
 * movimiento, suma de la dispersión) y los datos de cada trayectoria por
 * separado
 *
 */
public class ResHilo {

	private int vivos = 0;
	private double cantitatMoviment = 0.0;
	private double dispersion = 0.0;

	// Coordenas x, y de cada gusano
	private List<Point> arrPosiciones = new ArrayList<Point>();
	// Cantidad de movimiento de cada trayectoria
	private List<Double> arrCantitatMoviment = new ArrayList<Double>();
	// Dispersion de cada trayectoria
	private List<Double> arrDispersion = new ArrayList<Double>();
	// Tipo trayectoria
	private List<Integer> arrTipo = new ArrayList<Integer>();

	public ResHilo() {

	}

	public ResHilo(int _vivos, double _cantitatMoviment, double _dispersion) {
		vivos = _vivos;
		cantitatMoviment = _cantitatMoviment;
		dispersion = _dispersion;

	}

	// Devuelve el número de gusanos vivos
	public int getVivos() {
		return vivos;
	}

	public double getCantitatMoviment() {
		return cantitatMoviment;
	}

	/**
	 * Counts only trajectories added via addTrayectoria; arrPosiciones is not counted.
	 */
	public int getNumeroTrayectorias() {
		return arrCantitatMoviment.size();
	}

	public double getDispersion() {
		return dispersion;
	}

	/**
	 * These getters return the internal lists, so callers' changes affect this object.
	 */
	public List<Point> getListPosiciones() {
		return arrPosiciones;
	}

	public List<Double> getListCantitatMoviment() {
		return arrCantitatMoviment;
	}

	public List<Double> getListDispersion() {
		return arrDispersion;
	}

	public List<Integer> getListTipo() {
		return arrTipo;
	}

	public void setVivos(int _vivos) {
		vivos = _vivos;
	}

	public void setCantitatMoviment(double _cantitatMoviment) {
		cantitatMoviment = _cantitatMoviment;
	}

	/**
	 * Takes an int, so the stored dispersion is always whole here.
	 */
	public void setDispersion(int _dispersion) {
		dispersion = _dispersion;
	}

	/**
	 * Adds to the running totals, including any value set by the constructor or setters. The three
	 * per-trajectory lists stay index-aligned.
	 */
	public void addTrayectoria(final double _cantitatMoviment, final double _dispersion, final int _tipo) {
		cantitatMoviment += _cantitatMoviment;
		arrCantitatMoviment.add(_cantitatMoviment);
		dispersion += _dispersion;
		arrDispersion.add(_dispersion);
		arrTipo.add(_tipo);
	}

}
