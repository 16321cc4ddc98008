package dec;

//informatii despre ultimul document validat, date de plug-in
public class Info {
}
