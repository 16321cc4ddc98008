package dec;

//o optiune de validare a unui plug-in
public class Options {
}
