-- Esquema de las tablas que leen garnovio.Main y OpenCV_Engine.actualizarTarea.
CREATE DATABASE IF NOT EXISTS BiopolisDB CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS BiopolisDB.Tareas (
    idTareas INT AUTO_INCREMENT PRIMARY KEY,
    fechaYHora DATETIME,
    `rutaDeImágenes` VARCHAR(500) NOT NULL,
    parametrosProcesamiento TEXT,
    usuarioDNI VARCHAR(20),
    idExperimento INT NOT NULL,
    estado VARCHAR(20) NOT NULL DEFAULT 'capturada',
    numeroDeDia INT NOT NULL,
    idCondiciones INT,
    numeroDeProbeta INT NOT NULL
) CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS BiopolisDB.Resultados (
    idTareas INT PRIMARY KEY,
    vivos INT,
    muertos INT,
    modo VARCHAR(20),
    FOREIGN KEY (idTareas) REFERENCES BiopolisDB.Tareas (idTareas)
) CHARACTER SET utf8mb4;
